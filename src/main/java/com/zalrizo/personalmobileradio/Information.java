/*
 * Shows a localized information page from the app's assets in a WebView. onCreate builds the asset
 * URL from the default locale's language, and loadPage falls back to the default page when that
 * asset cannot be opened.
 */
package com.zalrizo.personalmobileradio;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.webkit.WebView;

import com.zalrizo.personalmobileradio.utils.Logger;

import java.util.Locale;

public class Information extends Activity {
    
	private WebView webView;
	private final String baseUrl = "file:///android_asset/information";
	private final String extension = ".html";
	
	private void loadPage(String fileName){
		AssetManager assetManager = getResources().getAssets();
		// Opening and closing the asset only checks that it exists; a failure jumps to the
		// fallback before the WebView is asked to load anything.
		try {
			// AssetManager expects a path relative to the assets folder
			assetManager.open(fileName.replace("file:///android_asset/", "")).close();
			webView.loadUrl(fileName);
		} catch (Exception e) {
			Logger.warn("Information","file "+fileName+" not exists");
			webView.loadUrl(baseUrl+extension);
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.information);
        
        webView = (WebView) findViewById(R.id.webView_id);
        
        Locale myLocale = Locale.getDefault();
        String fileName = baseUrl;
        if(myLocale.getLanguage().equals("pl"))  fileName += "-pl";
        if(myLocale.getLanguage().equals("de"))  fileName += "-de"; 
        if(myLocale.getLanguage().equals("it"))  fileName += "-it"; 
        fileName += extension;
        
        loadPage(fileName);
    }
    
    
}

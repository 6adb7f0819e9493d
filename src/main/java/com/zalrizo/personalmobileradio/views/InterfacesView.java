/*
 * Lets the user pick one network interface out of a reported list, shown as up to three radio
 * buttons, and reports the pick to a ViewTree. onShow() takes a list of integer interface codes
 * and sets which radios are visible. OK or back sends a code through onViewChanged, with -999 for
 * none, then hides the panel and calls onViewHide. The add button raises onViewAction with 1001
 * after a confirm dialog, and a broadcast from WlanMeterImage raises it with 2001 while the panel
 * is visible.
 */
package com.zalrizo.personalmobileradio.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrizo.personalmobileradio.R;
import com.zalrizo.personalmobileradio.ViewNode;
import com.zalrizo.personalmobileradio.ViewTree;
import com.zalrizo.personalmobileradio.components.WlanMeterImage;
import com.zalrizo.personalmobileradio.utils.Dialogs;
import com.zalrizo.personalmobileradio.utils.Dialogs.DialogCallback;
import com.zalrizo.personalmobileradio.utils.Logger;

import java.util.List;

public class InterfacesView extends RelativeLayout implements View.OnClickListener, ViewNode
{
	//_#################################################################
	//
	//			INSTANCE DATA
	//
	//_#################################################################	
	private TextView noInterfacesText;

	private RadioButton wifiRadio;
	private RadioButton apRadio;
	private RadioButton directRadio;
	private Button okButton;
	private ViewTree listener;
	private Button addCustomApButton;
	private Context context;

	private final String tag = "InterfacesView";

	private boolean interfaceRequested;

	//_#################################################################
	//
	//			PUBLIC API
	//
	//_#################################################################	
	public InterfacesView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		this.context = context;
	}

	//_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_
	private void updateInterfaces(List<Integer> interfaces)
	{
		// Every radio is hidden first, so a code missing from this list loses the radio it showed
		// on an earlier call.
		noInterfacesText.setVisibility(View.GONE);
		
		wifiRadio.setVisibility(View.GONE);
		apRadio.setVisibility(View.GONE);
		directRadio.setVisibility(View.GONE);
		
		//cannot ensure which of them is available, so we treat them separately
		if (interfaces == null || interfaces.isEmpty())
		{
			noInterfacesText.setVisibility(View.VISIBLE);
		}
		else
		{
			for (Integer type: interfaces)
			{
				// Codes map 0 to wifiRadio, 2 to apRadio and 1 to directRadio; any other code
				// shows nothing, a duplicate just sets the same radio visible again, and a null
				// element throws when unboxed.
				if (type == 0)
					wifiRadio.setVisibility(View.VISIBLE);
				if (type == 2)
					apRadio.setVisibility(View.VISIBLE);
				if (type == 1)
					directRadio.setVisibility(View.VISIBLE);
			}
		}
	}
	
	//_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_
	private void confirmSelection()
	{		
		// Sentinel for no selection; it is still sent to the listener when no visible radio is
		// checked.
		int interfaceType = -999;//none
		// Hidden radios are skipped even if checked, so a choice left over from an earlier list is
		// not reported; checks run wifi, then ap, then direct, and the first visible checked one
		// wins.
		if (wifiRadio.getVisibility() == View.VISIBLE && wifiRadio.isChecked())
			interfaceType = 0;
		else if (apRadio.getVisibility() == View.VISIBLE && apRadio.isChecked())
			interfaceType = 2;
		else if (directRadio.getVisibility() == View.VISIBLE && directRadio.isChecked())
			interfaceType = 1;
		else
		{
			// This showMessage call takes no context; the method still goes on to report -999 and
			// hide.
			Dialogs.showMessage(context.getString(R.string.noneInterfaceSelected));//NONE SELECTED
		}
		
		// The choice is reported before hideAndReport, so the tree has the value before it learns
		// the view is hidden.
		listener.onViewChanged(this, interfaceType);
		hideAndReport();
	}
	private void hideAndReport()
	{
		setVisibility(View.GONE);
		listener.onViewHide(this);
	}
	
	//*****************************************************************
	private BroadcastReceiver wlanReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Broadcasts that arrive while the panel is hidden or gone are dropped, not queued.
			if (getVisibility() != View.VISIBLE)
				return;
			
			String action = intent.getAction();
			// interfaceRequested makes sure a visible session asks for action 2001 at most once;
			// onShow() clears the flag.
			if (action.equals(WlanMeterImage.foundCustomApAction) && !interfaceRequested)
			{
				interfaceRequested = true;
				listener.onViewAction(InterfacesView.this, 2001, null);
			}
		}
	};
	
	//_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_
	public void unregisterReceiver()
	{
		// Any exception from unregistering, such as for a receiver that was never registered, is
		// swallowed; the field is then nulled so a second call skips the unregister step.
		if (wlanReceiver != null) 
			try { context.unregisterReceiver(wlanReceiver);
			} catch (Exception e){}
		wlanReceiver = null;
	}
	
	//_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_
	@Override
	public void onBack(ViewNode subView, Object data) 
	{
		// Back counts as choosing nothing: -999 is reported before hiding, the same as OK with no
		// radio checked.
		listener.onViewChanged(this, -999);//NONE
		hideAndReport();
	}
	
	//_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_
	public void init(ViewTree listener)
	{
		// This must run before onShow() or onClick, because it looks up the child views that those
		// methods use.
		this.listener = listener;
		
		noInterfacesText = (TextView)findViewById(R.id.tvNoInterfaceAvailableNow);
		wifiRadio = (RadioButton) findViewById(R.id.btn_interface_wifi);
		apRadio = (RadioButton) findViewById(R.id.btn_interface_ap);
		directRadio = (RadioButton) findViewById(R.id.btn_interface_direct);
		okButton = (Button)findViewById(R.id.btn_ok);
		okButton.setOnClickListener(this);

		addCustomApButton = (Button)findViewById(R.id.btn_addCustomAP); 
		addCustomApButton.setOnClickListener(this);
		
		//on api versions above 19 the add button is hidden and removed from its parent
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
		{
			Logger.debug(tag, "disable +, api version higher than 19, api version is: "+Build.VERSION.SDK_INT);
			addCustomApButton.setVisibility(View.GONE);
			ViewGroup parent = (ViewGroup) addCustomApButton.getParent();
			if (parent != null)
				parent.removeView(addCustomApButton);
		}
		IntentFilter filter = new IntentFilter();
		//broadcast sent by WlanMeterImage
		filter.addAction(WlanMeterImage.foundCustomApAction);
		context.registerReceiver(wlanReceiver, filter);
	}
	
	//_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_
	public void setInterfaces(List<Integer> interfaces)
	{
		updateInterfaces(interfaces);
	}

	//_#################################################################
	//
	//			ViewNode INTERFACE
	//
	//_#################################################################	
	@Override
	public void onShow(Object... params)
	{
		// params[0] must be a List of Integer or null; calling onShow with no arguments throws,
		// and a list of another element type fails only when updateInterfaces reads its elements.
		List<Integer> interfaces = (List<Integer>)params[0];
		updateInterfaces(interfaces);
		setVisibility(View.VISIBLE);
		// The add button is shown again every time the view is shown, even after hideAddButton().
		addCustomApButton.setVisibility(View.VISIBLE);
		interfaceRequested = false;
	}
	
	//_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_
	public void hideAddButton()
	{
		addCustomApButton.setVisibility(View.GONE);
	}
	
	//_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_
	public ViewNode getView()
	{
		return this;
	}
	
	//_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_
	@Override
	public String getViewName()
	{
		return tag;
	}

	//_#################################################################
	//
	//			CALLBACKS
	//
	//_#################################################################	
	@Override
	public void onClick(View v)
	{
		Logger.debug(tag, "onClick()");
		if (v == okButton)
		{
			confirmSelection();
		}
		if (v == addCustomApButton)
		{
			// Only confirming the dialog raises action 1001; cancel does nothing and the panel
			// stays as it is.
			Dialogs.showConfirm(context,context.getString(R.string.continueAddingCustomAP),
				new DialogCallback() 
				{
					@Override
					public void onConfirm(String txt) 
					{
						listener.onViewAction(InterfacesView.this, 1001, null);
					}
					@Override
					public void onCancel() {}
				});
		}
	}
}

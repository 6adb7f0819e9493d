package com.zalrizo.personalmobileradio.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalrizo.personalmobileradio.MainActivity;
import com.zalrizo.personalmobileradio.R;
import com.zalrizo.personalmobileradio.RadioConstants;
import com.zalrizo.personalmobileradio.ViewNode;
import com.zalrizo.personalmobileradio.ViewTree;
import com.zalrizo.personalmobileradio.utils.Dialogs;
import com.zalrizo.personalmobileradio.utils.Dialogs.DialogCallback;
import com.zalrizo.personalmobileradio.utils.Logger;

/**
 * Panel for private channels. It reports to the ViewTree by hiding itself and calling onViewHide,
 * and hands new channels on through onViewChanged.
 */
public class ChannelsManagerView extends RelativeLayout implements View.OnClickListener, ViewNode
{
	//__________________________________________________________________
	interface ChannelActionListener
	{
		void onChannelAction(ChannelItem channel, int pos);
	}
	//__________________________________________________________________
	private ChannelList channelsList;
	private ChannelsAdapter adapter;
	private Context context;
	private ViewTree listener;
	private boolean hintShown;
	
	//_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_
	public ChannelsManagerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Logger.info("ChannelsManagerView", "[constructor]");
		this.context = context;
		listener = MainActivity.getInstance();
		adapter = new ChannelsAdapter((Activity) context);
	}	

	//##################################################################
	//
	//			CUSTOM CODE
	//
	//##################################################################
	private void hide() { setVisibility(View.GONE); }
	//-----------------------------------------------------------------
	@Override
	public void onBack(ViewNode subView, Object data) 
	{
		// Closing from a sub view only hides the panel and hands control back; no channel data is
		// passed on.
		hide();
		listener.onViewHide(this);
	}

	//-----------------------------------------------------------------
	@Override
	public void onShow(Object... params) 
	{ 
		setVisibility(View.VISIBLE); 
		// The hint appears only the first time each instance of this view is shown.
		if (!hintShown)
		{
			hintShown = true;
			Dialogs.showMessage(context, "Press '+' to join a private channel already " +
					"created by others or create your own channel.");
		}
	}
	
	//-----------------------------------------------------------------
	public ChannelList getChannelsList() { return channelsList; }

	public ViewNode getView() { return this; }

	@Override
	public String getViewName() { return "ChannelsManagerView"; }		
	
	//-----------------------------------------------------------------
	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		// OK hides the panel, returns control, then reports a null channel so the tree sees that no
		// new channel was chosen.
		case R.id.btn_ok: hide(); listener.onViewHide(this); listener.onViewChanged(this, null); break;
		case R.id.btn_addChannel:
			{
				// The channel count is capped by RadioConstants.MAX_CHANNELS, and the same
				// constant fills the number in the limit message.
				if (adapter.getCount() >= RadioConstants.MAX_CHANNELS)
				{
					String msg = context.getString(R.string.canAddLimitedNumOfChannels);
					msg = String.format(msg, RadioConstants.MAX_CHANNELS);
					Dialogs.showMessage(context, msg);
				}
				else
				{
					Dialogs.showInput(context, MainActivity.getInstance().getString(R.string.provideChannelNameTitle), new DialogCallback()
						{
						@Override
						public void onConfirm(final String channelName) 
						{
							final ChannelItem channel = new ChannelItem(channelName, 0);
							// Names shorter than RadioConstants.MIN_CHANNEL_NAME_LENGTH after trimming are
							// rejected, so a blank or all-space name never reaches the listener.
							if (channelName.trim().length() < RadioConstants.MIN_CHANNEL_NAME_LENGTH)
							{
								String msg = context.getString(R.string.channelNameTooShort);
								msg = String.format(msg, RadioConstants.MIN_CHANNEL_NAME_LENGTH);
								Dialogs.showMessage(context, msg);
							}
							else
							{
								//tag the new channel before passing it on
								channel.tag = 1;
								// Only a channel that passes the length check and carries tag 1 is
								// passed to the tree.
								listener.onViewChanged(ChannelsManagerView.this, channel);
							}
						}
						@Override	public void onCancel() {}
					}, null);
				}
			}
		break;
		}
	}

}

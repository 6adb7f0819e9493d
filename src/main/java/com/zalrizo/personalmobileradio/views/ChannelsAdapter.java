/*
 * Builds list rows for ChannelItem entries and keeps each row's child views in a holder stored in
 * the row's tag. Each row shows the channel name and node count, and binds a checkbox and an exit
 * button. The checkbox writes straight into the item's checked flag. The exit button removes the
 * item from the adapter, then reports the item and its old position to the listener.
 */
package com.zalrizo.personalmobileradio.views;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalrizo.personalmobileradio.R;

public class ChannelsAdapter extends ArrayAdapter<ChannelItem>
{
class ChannelViewHolder
{
	Button exitButton;
	TextView nameView;
	TextView nodesView;
	CheckBox checkBox;
}
	ChannelsManagerView.ChannelActionListener listener;

	private Activity activity;
	private int layoutResId;
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		final ChannelItem item = getItem(position);
		
		View v = convertView;
		ChannelViewHolder holder;
		if (v == null)
		{
			//def inside a row
			v = activity.getLayoutInflater().inflate(layoutResId, parent, false);
			holder = new ChannelViewHolder();
			holder.exitButton = (Button)v.findViewById(R.id.btn_ExitChannel);
			holder.nameView = (TextView)v.findViewById(R.id.tvChannelName);
			holder.nodesView = (TextView)v.findViewById(R.id.tvNodesPerChannel);
			holder.checkBox = (CheckBox)v.findViewById(R.id.cb_useThatChannel);
			v.setTag(holder);
		}
		else
		{
			holder = (ChannelViewHolder)v.getTag();
			// A recycled row drops the click listener left over from the position it showed
			// before; a fresh one is attached below.
			holder.exitButton.setOnClickListener(null);
		}
		holder.exitButton.setTag(position);
		holder.exitButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				int pos = (Integer)v.getTag();
				ChannelItem channel = ChannelsAdapter.this.getItem(pos);
				// Removal comes before the callback, so the pos passed on is the index the channel
				// had before removal; removing row 2 of 4 leaves the old row 3 at index 2.
				ChannelsAdapter.this.remove(channel);
				listener.onChannelAction(channel, pos);
			}
		});
		holder.checkBox.setTag(position);
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				int pos = (Integer) buttonView.getTag();
				// Reads the live checkbox state and stores it in the item at the tagged position.
				ChannelsAdapter.this.getItem(pos).checked = buttonView.isChecked();
			}
		});
		holder.nameView.setText(item.channelName);
		holder.nodesView.setText(Integer.toString(item.nodeCount));
		holder.checkBox.setChecked(item.checked);
		
		return v;
	}

	//-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_	
	protected ChannelsAdapter(Activity activity)
	{
		// Rows are made by getView, so the ArrayAdapter gets no layout id of its own.
		super(activity, 0);
		this.activity = activity;
	}
}

/*
 * Turns NodeItem entries into list rows that show the alias, or the name when the alias is null or
 * empty, with a checkbox bound to the item's checked flag. Rows are reused through a view holder
 * kept in the row's tag. loadNodes() refills the adapter from a NodesList.
 */
package com.zalrizo.personalmobileradio.views;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalrizo.personalmobileradio.MainActivity;
import com.zalrizo.personalmobileradio.R;

public class NodesAdapter extends ArrayAdapter<NodeItem>
{
	class NodeViewHolder
	{
		TextView nameView;
		CheckBox checkBox;
	}
	
	private Activity activity;
	private int layoutResId;
	
	//_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_
	public NodesAdapter(Context context, int layoutResourceId) 
	{
		super(context, layoutResourceId);
		activity = (Activity)context;
		layoutResId = layoutResourceId;
	}
	
	//_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_
	public void loadNodes(NodesList list)
	{
		//replace the current content with the nodes of the list
		clear();
		// Items are added by reference, so checkbox and alias edits made through the rows change
		// the same objects that nodesList holds.
		for (int i=0; i<list.size(); i++)
		{
			add(list.get(i));
		}
	}

	//_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		final NodeItem item = getItem(position);
		View v = convertView;
		NodeViewHolder holder;
		if (v == null)
		{
			//def inside a row 
			v = activity.getLayoutInflater().inflate(layoutResId, parent, false);
			holder = new NodeViewHolder();
			holder.nameView = (TextView)v.findViewById(R.id.txtV_nodeName);
			holder.checkBox = (CheckBox)v.findViewById(R.id.cb_NodeSelection);
			v.setTag(holder);
		}
		else
		{
			holder = (NodeViewHolder)v.getTag();
			// The old listener is dropped before setChecked below; otherwise rebinding a recycled
			// row would fire it and write the new item's state into the item the row showed
			// before.
			holder.checkBox.setOnCheckedChangeListener(null);
		}

		//show the alias when present, otherwise the node name
		String fullName = item.alias != null && item.alias.length() > 0 ? item.alias : item.name;
		holder.nameView.setText(fullName);
		holder.checkBox.setChecked(item.isChecked());
		// The position is stored in the checkbox tag so the listener finds the right item when the
		// box is toggled.
		holder.checkBox.setTag(position);
		//this is a callback bound to the checkbox
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
            {
                int pos = (Integer) buttonView.getTag();
                NodesAdapter.this.getItem(pos).setChecked(buttonView.isChecked());
                //when the nodesList changes we need to awake the screen again
                MainActivity.onScreenPowerOn(null);
            }
        });
		return v;
	}
}

/*
 * Drives a status panel of text labels for interface, node name, node count, network state and
 * recording time, plus a checkable list of nodes. init() must run before any setter, since it
 * finds the labels, attaches a NodesAdapter to the list view and starts with an empty NodesList.
 * setNodesList() swaps in a new list and reloads the adapter from it, while the query methods read
 * nodesList directly. Tapping a row opens an input dialog that sets that node's alias.
 */
package com.zalrizo.personalmobileradio.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrizo.personalmobileradio.MainActivity;
import com.zalrizo.personalmobileradio.R;
import com.zalrizo.personalmobileradio.RadioConstants;
import com.zalrizo.personalmobileradio.ViewNode;
import com.zalrizo.personalmobileradio.ViewTree;
import com.zalrizo.personalmobileradio.utils.Dialogs;
import com.zalrizo.personalmobileradio.utils.Dialogs.DialogCallback;
import com.zalrizo.personalmobileradio.utils.EmailIntents;
import com.zalrizo.personalmobileradio.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class LCDView extends LinearLayout implements ViewNode 
{	
	private Activity activity;
	private NodesList nodesList;
	private NodesAdapter nodesAdapter;
	private TextView interfaceLabel, nodeNameLabel, nodesCountLabel, networkLabel, recordingLabel;
	private ListView nodesListView;
	private ViewTree listener;

	/**
	 * Joins a label title to its value; setNodeName builds the same join from its own literal.
	 */
	private final String separator = ": ";
	
	//_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_
	public LCDView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		activity = (Activity)context;
		Logger.info("LCDView", "[constructor]");
	}

	//-_#################################################################
	//
	//			CUSTOM PRIVATE CODE
	//
	//-_#################################################################
	
//`````````````````````````````````````````````````````````````````````````````	
	private void setNodesNumber(int num)
	{
		String title = activity.getString(R.string.lcdNodesTitleLabel);
		// Zero or a negative count shows the bare title; a count of 3 gives the title followed by
		// " (3)".
		String fullStr = num > 0 ? title + " (" + num + ")" : title;
		nodesCountLabel.setText(fullStr);
	}
	
//`````````````````````````````````````````````````````````````````````````````
	public void clearNodes()
	{
		// Only the adapter rows are emptied, so hasNode and the checked-node queries still answer
		// from nodesList afterwards.
		nodesAdapter.clear();
		setNodesNumber(0);
	}
	
	
//`````````````````````````````````````````````````````````````````````````````
	@Override
	public void onBack(ViewNode subView, Object data) {}
	
//`````````````````````````````````````````````````````````````````````````````
	public void init(ViewTree listener)
	{
		Logger.info("LCDView", "[init]");
		this.listener = listener;
		
		interfaceLabel = (TextView)findViewById(R.id.txtV_Inteface);
		nodeNameLabel = (TextView)findViewById(R.id.txtV_NodeName);
		nodesCountLabel = (TextView)findViewById(R.id.txtV_NodesNum);
		networkLabel = (TextView)findViewById(R.id.txtV_NetworkState);
		recordingLabel = (TextView)findViewById(R.id.txtV_RecordingTime);

		// Rows are inflated from R.layout.node_row, and each row's checkbox writes into its own
		// NodeItem.
		nodesAdapter = new NodesAdapter(activity, R.layout.node_row);
		nodesListView = (ListView) findViewById(R.id.listNodes);
		nodesListView.setSelector(R.drawable.selector_channesllist);
		nodesListView.setItemsCanFocus(false);
		nodesListView.setAdapter(nodesAdapter);
		//open a dialog to give the user the possibility to give an alias to the node itself
		nodesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MainActivity.onScreenPowerOn(LCDView.this);

				// The row's NodeItem is edited in place, so the new alias is seen wherever that
				// object is shared, nodesList included.
				final NodeItem item = (NodeItem)parent.getItemAtPosition(position);
				// The title uses the alias whenever it is non-null, even if empty, and the raw
				// name otherwise; NodesAdapter also falls back to the name for an empty alias.
				String title = String.format(MainActivity.getInstance().getString(R.string.provideNodelNameTitle), item.alias != null ? item.alias : item.name);
				if (item.ip != null)
					title += "\n(IP: "+item.ip+")";
				Dialogs.showInput(activity, title, new DialogCallback() 
				{
					@Override
					public void onConfirm(String alias) 
					{
						if (alias.trim().length() == 0)//empty alias is rejected
						{
							String msg = activity.getString(R.string.nameTooShort);
							Dialogs.showMessage(activity, msg);
						}
						else//string is not empty and can be set
						{
							item.alias = alias.trim();
							nodesAdapter.notifyDataSetChanged();
						}
					}
					
					@Override
					public void onCancel() {	}
				}, item.alias);
			}
		});
		
		// Starts empty so hasNode and the other queries work before setNodesList() is first
		// called.
		nodesList = new NodesList();
	}
	
//`````````````````````````````````````````````````````````````````````````````	
	public void setNodesList(NodesList list)
	{
		// The caller's list is kept by reference, so later changes to it show in the queries but
		// reach the rows only on the next loadNodes.
		nodesList = list;
		nodesAdapter.loadNodes(nodesList);
		nodesAdapter.notifyDataSetChanged();
		setNodesNumber(nodesList.size());
	}

//`````````````````````````````````````````````````````````````````````````````
	public void setNodeName(String name, String nickname)
	{		
		String fullStr = activity.getString(R.string.lcdNodeNameLabel)+": ";
		// A null or empty nickname shows the unknown string after the label.
		if (nickname == null || nickname.length() == 0)
			fullStr += activity.getString(R.string.unknown);
		else
			fullStr += nickname;
		nodeNameLabel.setText(fullStr);
	}

	
//`````````````````````````````````````````````````````````````````````````````
	public void setListEnabled(boolean enabled)
	{
		// Disabling turns off both row clicks and the list itself; invalidate redraws it in its
		// new state.
		nodesListView.setClickable(enabled);
		nodesListView.setEnabled(enabled);
		nodesListView.invalidate();
	}

//_#################################################################
//
//			ViewNode INTERFACE
//
//_#################################################################
//`````````````````````````````````````````````````````````````````````````````
	@Override
	public void onShow(Object... params) {}

//`````````````````````````````````````````````````````````````````````````````
	public boolean hasNode(String fullname)
	{
		for (NodeItem item: nodesList.getNodes())
		{
			// Matches the node's name exactly, never its alias.
			if (item.name.equals(fullname))
				return true;
		}
		return false;
	}
	
//`````````````````````````````````````````````````````````````````````````````
	public boolean hasCheckedNode()
	{
		// Stops at the first checked node; an empty list gives false.
		for (int i=0; i < nodesList.size(); i++)
		{
			if (nodesList.get(i).isChecked())
				return true;
		}
		return false;
	}
	
//`````````````````````````````````````````````````````````````````````````````
	public boolean isNodeChecked(String fullname)
	{
		for (NodeItem item: nodesList.getNodes())
		{
			if (item.name.equals(fullname) && item.isChecked())
				return true;
		}
		return false;
	}
	
//`````````````````````````````````````````````````````````````````````````````
	public void reset()
	{
		// Passes null for the interface and the node name, and -1 for recording time, which is
		// shown as zero; then clears the node rows.
		setInterfaceName(null);
		setNodeName(null, null);
		setRecordingTime(-1);
		clearNodes();
	}
	
//`````````````````````````````````````````````````````````````````````````````
	public List<NodeItem> getListOfCheckedNodes()
	{
		// Builds a fresh list on each call that holds the same NodeItem objects, in list order.
		List <NodeItem> checked = new ArrayList<>();
		for (NodeItem item: nodesList.getNodes())
		{
			if (item.isChecked()) 
				checked.add(item);
		}
		return checked;
	}
	
//`````````````````````````````````````````````````````````````````````````````
	public NodesList getNodesList()	{ return nodesList; }
	
//`````````````````````````````````````````````````````````````````````````````
	public ViewNode getView() { return this; }

//`````````````````````````````````````````````````````````````````````````````
	@Override	
	public String getViewName()	{ return "LCDView"; }
	
//`````````````````````````````````````````````````````````````````````````````
	public void setInterfaceName(Integer interfaceId)
	{
		// A mode name that comes back null or empty is shown as the none string.
		String name = RadioConstants.getModeName(interfaceId);
		String fullStr = activity.getString(R.string.lcdInterfaceNameLabel)+separator;
		if (name == null || name.length() == 0)
			fullStr += activity.getString(R.string.none);
		else
			fullStr += name;
		interfaceLabel.setText(fullStr);
	}

	
//`````````````````````````````````````````````````````````````````````````````
	public void setNetworkState(boolean registered)
	{
		String fullStr = activity.getString(R.string.lcdNetworkLabel)+separator;
		fullStr += registered ? activity.getString(R.string.on) : activity.getString(R.string.off);
		networkLabel.setText(fullStr);
	}

	
//`````````````````````````````````````````````````````````````````````````````
	public void setRecordingTime(int elapsedTimeMs)
	{
		// Negative input, as passed by reset(), is shown as zero.
		if (elapsedTimeMs < 0) elapsedTimeMs = 0;

		// Example: 125000 ms gives mins 2 and secs 5.
		int mins = elapsedTimeMs / 60000;
		// Minutes do not wrap at an hour: 3723000 ms gives mins 62 and secs 3.
		int secs = elapsedTimeMs / 1000 % 60;

		String fullStr = activity.getString(R.string.lcdRecordingStateLabel)+separator;
		fullStr += EmailIntents.formatTimePart(mins)+":"+EmailIntents.formatTimePart(secs);
		recordingLabel.setText(fullStr);
	}
}

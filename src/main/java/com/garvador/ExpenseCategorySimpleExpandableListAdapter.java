package com.garvador;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * An adapter that maps the children and groups data from Maps mapping column names to values into
 * views defined in XML layouts. Each group row also shows a colored letter or the category icon.
 */

public class ExpenseCategorySimpleExpandableListAdapter extends BaseExpandableListAdapter {
    private List<? extends Map<String,?>> mGroupData;
    private int mExpandedGroupLayout;
    private int mCollapsedGroupLayout;
    private String[] mGroupFrom;
    private int[] mGroupTo;

    private List<? extends List<? extends Map<String,?>>> mChildData;
    private int mChildLayout;
    private int mLastChildLayout;
    private String[] mChildFrom;
    private int[] mChildTo;

    private LayoutInflater mInflater;

    private static final int[] EMPTY_STATE_SET = {};
    private static final int[] GROUP_EXPANDED_STATE_SET =
    {android.R.attr.state_expanded};
    /**
     * Index 0 is the collapsed state and index 1 is the expanded state.
     */
    private static final int[][] GROUP_STATE_SETS = {
	EMPTY_STATE_SET, // 0
	GROUP_EXPANDED_STATE_SET // 1
    };

    private ExpenseDbAdapter mDbAdapter;
	private Context myApp;
	
	HashMap<String, String> iconMap;

    /**
     * Constructor
     *
     * @param context The context where the View associated with this adapter is running
     * @param groupData A List of Maps. Each entry in the List corresponds to a row in the list. The
     *        Maps contain the data for each row, and should include all the entries specified in
     *        "groupFrom"
     * @param groupLayout resource identifier of a layout file that defines the views for a
     *        group in both its expanded and collapsed state
     * @param groupFrom A list of column names representing the data to bind to the UI for groups
     * @param groupTo The group views that should display column in the "groupFrom" parameter.
     *        These should all be TextViews. The first N views in this list are given the values
     *        of the first N columns in the groupFrom parameter.
     * @param childData A List of Lists of Maps. Each entry in the outer List corresponds to a group,
     *        each entry in the inner List corresponds to a child within the group, and each Map
     *        corresponds to the data for that child (like the Maps in groupData, they should
     *        contain the keys specified by childFrom)
     * @param childLayout resource identifier of a layout file that defines the views for a
     *        child, including the last child of a group. The child layout file must define views
     *        with the IDs specified in "childTo"
     * @param childFrom A list of column names representing the data to bind to the UI for children
     * @param childTo The child views (TextViews) that should display column in the
     *        "childFrom" parameter. The first N views in this list are given the values
     *        of the first N columns in the childFrom parameter.
     */
    public ExpenseCategorySimpleExpandableListAdapter(Context context,
            List<? extends Map<String,?>> groupData, int groupLayout,
            String[] groupFrom, int[] groupTo,
            List<? extends List<? extends Map<String,?>>> childData, int childLayout, String[] childFrom,
            int[] childTo) {
        // Expanded and collapsed groups share one layout, and so do the last child and the other
        // children.
        this(context, groupData, groupLayout, groupLayout, groupFrom, groupTo,
                childData, childLayout, childLayout, childFrom, childTo);
    }

    /**
     * Constructor
     *
     * @param context The context where the View associated with this adapter is running
     * @param groupData A List of Maps. Each entry in the List corresponds to a row in the list. The
     *        Maps contain the data for each row, and should include all the entries specified in
     *        "groupFrom"
     * @param expandedGroupLayout resource identifier of a layout file that defines the views for a
     *        group in its expanded state
     * @param collapsedGroupLayout resource identifier of a layout file that defines the views for a
     *        group in its collapsed state
     * @param groupFrom A list of column names representing the data to bind to the UI for groups
     * @param groupTo The group views that should display column in the "groupFrom" parameter.
     *        These should all be TextViews. The first N views in this list are given the values
     *        of the first N columns in the groupFrom parameter.
     * @param childData A List of Lists of Maps. Each entry in the outer List corresponds to a group,
     *        each entry in the inner List corresponds to a child within the group, and each Map
     *        corresponds to the data for that child (like the Maps in groupData, they should
     *        contain the keys specified by childFrom)
     * @param childLayout resource identifier of a layout file that defines the views for a child
     *        (unless it is the last child within a group, in which case the
     *        lastChildLayout is used)
     * @param lastChildLayout resource identifier of a layout file that defines the views for the
     *        last child within each group
     * @param childFrom A list of column names representing the data to bind to the UI for children
     * @param childTo The child views (TextViews) that should display column in the
     *        "childFrom" parameter. The first N views in this list are given the values
     *        of the first N columns in the childFrom parameter.
     */
    public ExpenseCategorySimpleExpandableListAdapter(Context context,
            List<? extends Map<String,?>> groupData, int expandedGroupLayout,
            int collapsedGroupLayout, String[] groupFrom, int[] groupTo,
            List<? extends List<? extends Map<String,?>>> childData, int childLayout,
            int lastChildLayout, String[] childFrom, int[] childTo) {
        // Set up group mappings
        mGroupData = groupData;
        mExpandedGroupLayout = expandedGroupLayout;
        mCollapsedGroupLayout = collapsedGroupLayout;
        mGroupFrom = groupFrom;
        mGroupTo = groupTo;

        // Set up child mappings
        mChildData = childData;
        mChildLayout = childLayout;
        mLastChildLayout = lastChildLayout;
        mChildFrom = childFrom;
        mChildTo = childTo;

        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        myApp = context;
        
        // The icon settings are read once here, so icons saved later show only after a new adapter
        // is built.
        mDbAdapter = new ExpenseDbAdapter(context);
        mDbAdapter.open();
        String category_icons = ExpenseUtil2.getValue(myApp,mDbAdapter, "CATEGORY_ICON", "");
        // Maps a group name to a drawable resource name, and starts empty when no CATEGORY_ICON
        // value is stored.
        iconMap = ExpenseUtil2.strToMap(category_icons);
    }

    /* (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#getChild(int, int)
     */
    public Object getChild(int groupPosition, int childPosition) {
        return mChildData.get(groupPosition).get(childPosition);
    }

    /* (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#getChildId(int, int)
     */
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are the positions themselves.
        return childPosition;
    }

    /* (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#getChildView(int, int, boolean, android.view.View, android.view.ViewGroup)
     */
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        View v;
        // A recycled view is used as is, so its layout matches the isLastChild value from when it
        // was first inflated.
        if (convertView == null) {
            v = newChildView(isLastChild, parent);
        } else {
            v = convertView;
        }
        // A binding error is logged and the row is still returned.
        try{
        bindView(v, mChildData.get(groupPosition).get(childPosition), mChildFrom, mChildTo);
        }catch(Exception e){
        	e.printStackTrace();
        }
        return v;
    }

    /**
     * Instantiates a new View for a child.
     * @param isLastChild Whether the child is the last child within its group.
     * @param parent The eventual parent of this new View.
     * @return A new child View
     */
    public View newChildView(boolean isLastChild, ViewGroup parent) {
        return mInflater.inflate((isLastChild) ? mLastChildLayout : mChildLayout,
                parent, false);
    }

    /**
     * Binds the values of the given columns to the matching TextViews.
     * @param view The row View.
     * @param data The row data.
     * @param from The column names.
     * @param to The TextView ids.
     */
    private void bindView(View view, Map<String,?> data, String[] from, int[] to) {
        // Driven by to.length, so from needs at least as many entries, and each value must be a
        // String or null. Ids with no matching TextView are skipped.
        int len = to.length;

        for (int i=0; i<len; i++) {
            TextView v = (TextView)view.findViewById(to[i]);
            if (v != null) {
            		 v.setText((String) data.get(from[i]));
            }
        }
    }

    /* (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#getChildrenCount(int)
     */
    public int getChildrenCount(int groupPosition) {
        return mChildData.get(groupPosition).size();
    }

    /* (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#getGroup(int)
     */
    public Object getGroup(int groupPosition) {
        return mGroupData.get(groupPosition);
    }

    /* (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#getGroupCount()
     */
    public int getGroupCount() {
        return mGroupData.size();
    }

    /* (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#getGroupId(int)
     */
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /* (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean, android.view.View, android.view.ViewGroup)
     */
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        View v;
        if (convertView == null) {
            v = newGroupView(isExpanded, parent);
        } else {
            v = convertView;
        }
        try{
       
        	final ImageButton image =(ImageButton) v.findViewById(R.id.icon);
        	final LinearLayout letter_img =(LinearLayout) v.findViewById(R.id.icon_letter);
        	// Cyan stays the colour only if the lookup below throws.
        	int color=Color.CYAN;
        	 ShapeDrawable oval = new ShapeDrawable(new OvalShape());
             // A group within the table always gets the same colour: with 10 colours, position 3
             // gets colors[3]. Position 12 gets a random one, which can change each time the row
             // is redrawn. An empty table makes nextInt(0) throw, and the row stays cyan.
             if(Constants.colors.length<=groupPosition){
             		try{     		
           			color =Constants.colors[new Random().nextInt(Constants.colors.length)];
             		}catch(Exception e){
             			e.printStackTrace();
             		}
             }else
             	color= Constants.colors[groupPosition];
             oval.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP);
             letter_img.setBackgroundDrawable(oval);
             final TextView letter =(TextView) v.findViewById(R.id.letter);
             // Cleared first because a recycled view may still show another group's letter.
             letter.setText("");
             
             // The first groupFrom column gives the name that keys iconMap and is sent to the
             // editor.
             final String groupName=(String) mGroupData.get(groupPosition).get(mGroupFrom[0]);
             
             // A null or empty name leaves the letter blank.
             if(groupName!=null && groupName.length()>0)
                letter.setText(groupName.charAt(0)+"");
             
             // The letter and the icon share this listener. The context must be an Activity for
             // the cast below.
             View.OnClickListener listener=new View.OnClickListener(){

				@Override
				public void onClick(View v) {
			           	Intent i = new Intent(myApp, ExpenseGroupAddEdit.class);
			           	Bundle bundle = new Bundle();
			           	bundle.putString("category",groupName);
			           	i.putExtras(bundle);
			        	((Activity)myApp).startActivityForResult(i, EDIT_CATEGORY_ID);
				}};
             
              
              letter_img.setOnClickListener(listener);
              if(iconMap.get(groupName)!=null){
                  String resId = iconMap.get(groupName);
                	// The stored value is a drawable name, resolved in this app's package.
                	int icon_imageId =  myApp.getResources().getIdentifier(resId,
      					  "drawable", myApp.getPackageName());
                	if(icon_imageId>0){
                		  image.setImageResource(icon_imageId);
                          // The icon is painted white over the same group colour as the letter
                          // circle.
                          image.setColorFilter(0xFFFFFFFF, android.graphics.PorterDuff.Mode.SRC_IN);
                          ShapeDrawable oval1 = new ShapeDrawable(new OvalShape());
                          oval1.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP);
                          image.setBackgroundDrawable(oval);
                          // Exactly one of icon or letter is shown; both branches below keep that
                          // rule.
                          image.setVisibility(View.VISIBLE);
                          letter_img.setVisibility(View.GONE);
                	}else{
                		letter_img.setVisibility(View.VISIBLE);
                		image.setVisibility(View.GONE);
                	}
                  }else{//display letter
                  	letter_img.setVisibility(View.VISIBLE);
                		image.setVisibility(View.GONE);
                  }
               image.setOnClickListener(listener);
            
        }catch(Exception e){
        	// A failure in the icon setup is logged, and the text binding below still runs.
        	e.printStackTrace();
        }
        // Guards against a position past the end of the group data.
        if(groupPosition < mGroupData.size())
        bindView(v, mGroupData.get(groupPosition), mGroupFrom, mGroupTo);
        return v;
    }

    /**
     * Instantiates a new View for a group.
     * @param isExpanded Whether the group is expanded.
     * @param parent The eventual parent of this new View.
     * @return A new group View
     */
    public View newGroupView(boolean isExpanded, ViewGroup parent) {
        // The view is inflated without attaching it, with the parent used for layout params only.
        return mInflater.inflate(isExpanded ? mExpandedGroupLayout : mCollapsedGroupLayout, parent,
                false);
    }

    /* (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#hasStableIds()
     */
    public boolean hasStableIds() {
        return true;
    }

    /* (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#isChildSelectable(int, int)
     */
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Request code for opening the category editor from a group row.
     */
    private static final int EDIT_CATEGORY_ID = 1;
}

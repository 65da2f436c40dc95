/*
 * Adapts a list of JUiItem objects to a RecyclerView, passing view creation, binding and view-type
 * choice to static and instance methods of JUiViewHolder. Each position's stable id is the item's
 * id.
 */
package com.prinovik.v1x;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class JUiSubContainerView extends RecyclerView.Adapter<JUiViewHolder> {

   final  JUi ui;
   ArrayList<JUiItem> items;

  public JUiSubContainerView(JUi ui) {
	this.ui=ui;
	items=new ArrayList<JUiItem>();
  }

  @Override
  public JUiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	return JUiViewHolder.onCreateViewHolder(ui,parent,viewType);
  }
  @Override
  public void onBindViewHolder(JUiViewHolder holder, int position) {
  	holder.onBindViewHolder(items.get(position));
  }
  @Override
  public int getItemCount(){
		return items.size();
  }
  @Override
  public long getItemId(int position) {
	  // Returns JUiItem.id, which is -1 until it is set.
	  return items.get(position).id;
  }
  @Override
  public int getItemViewType(int position){
		return JUiViewHolder.getItemViewType(items.get(position));
  }
  
}

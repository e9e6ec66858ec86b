/*
 * List adapter that keeps the full source list apart from the displayed list mList and shows only
 * the items the optional filter accepts. replaceAll and remove change the source and then rebuild
 * mList through updateData, which also notifies the view.
 */
package com.dravotro.disinfectsystem.common.ui;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public abstract class FilterListAdapter<T> extends CommonListAdapter<T>{

    private List<T>   sourceData;
    private Filter<T> filter;

    /**
     * Does not rebuild the list; a new filter takes effect only at the next updateData, replaceAll
     * or remove.
     */
    public void setFilter(Filter<T> filter){
        this.filter = filter;
    }

    protected void updateData(){

        List<T> data = new ArrayList<>();

        if(CollectionUtils.isNotEmpty(sourceData)){

            for (T item : sourceData) {
                if (filter != null) {
                    if(filter.filter(item)){
                        data.add(item);
                    }
                }else{
                    data.add(item);
                }

            }
        }

        // A fresh list is always assigned, so a null or empty source shows an empty list and
        // changes to mList never reach sourceData.
        mList = data;
        notifyDataSetChanged();
    }

    @Override
    public void replaceAll(List<T> list) {
        sourceData = list;
        updateData();
    }

    @Override
    protected void remove(T tousse) {
        if(sourceData != null){
            sourceData.remove(tousse);
        }
        updateData();
    }

    public interface Filter<T>{

        boolean filter(T item);
    }

}

/*
 * Adapts a list of string keys into rows, each showing an icon and a label looked up in a map
 * keyed by those strings. The list is the adapter's data set. For each position, getView inflates
 * a fresh mylist row and fills it from the map's ImageStringHolder, so the displayed text comes
 * from the holder, not from the key string. Every key in the list needs an entry in the map.
 */
package net.solledor.collection.fragments;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.solledor.collection.R;

/**
 * Helper Class to create a List with Icon and Text
 */

public class ArrayAdapterWithIcon extends ArrayAdapter<String> {

    Activity context;
    private HashMap<String, ImageStringHolder> images;
    private ArrayList<String> item;

    public ArrayAdapterWithIcon(Activity context, ArrayList<String> item, HashMap<String, ImageStringHolder> images) {
        super(context, android.R.layout.select_dialog_item, item);

        this.images = images;
        this.item = item;
        this.context = context;
    }
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on every call, and the recycled view passed in is ignored.
        View itemView = inflater.inflate(R.layout.mylist, null, true);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.icon);
        TextView textView = (TextView) itemView.findViewById(R.id.Itemname);

        // If a key has no map entry, get returns null and calling getImage on it throws a
        // NullPointerException.
        imageView.setImageResource(images.get(item.get(position)).getImage());
        textView.setText(images.get(item.get(position)).getNameString());

        return itemView;
    }
}

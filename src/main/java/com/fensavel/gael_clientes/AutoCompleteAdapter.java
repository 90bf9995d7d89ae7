/*
 * Feeds a text-completion dropdown with Address rows fetched through CliSrv as the user types. The
 * filter's performFiltering runs on a worker thread. It calls CliSrv.requestStreetSuggestions,
 * then waits on a SuggestionLoader that polls CliSrv.suggestionResult and copies
 * CliSrv.streetSuggestions into a new list. publishResults swaps that list into items, the
 * adapter's only state, and getView draws each Address with an icon and its name.
 */
package com.fensavel.gael_clientes;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.fensavel.gael_clientes.rawsonremis.R;

import java.util.ArrayList;

public class AutoCompleteAdapter extends ArrayAdapter implements Filterable
{
    /**
     * Shared by the filter results and getView. The shown code only ever replaces it as a whole
     * and never edits it in place.
     */
    private ArrayList items = new ArrayList();

    public AutoCompleteAdapter(Context context, int textResId)
    {
        super(context, textResId);
    }

    public Address getItem(int position)
    {
        return (Address)items.get(position);
    }

    public int getCount()
    {
        return items.size();
    }

    public Filter getFilter()
    {
        return new Filter()
        {
            protected FilterResults performFiltering(CharSequence charSequence)
            {
                FilterResults filterResults = new FilterResults();

                if (charSequence != null)
                {
                    // Starts from the current items. If the request or the loader throws, the
                    // previous suggestions are published again.
                    ArrayList list = items;

                    try
                    {
                        String param = charSequence.toString();
                        CliSrv.requestStreetSuggestions(param);
                        // execute(...).get() waits on this worker thread until the loader's
                        // background polling returns its list.
                        list = new SuggestionLoader().execute(param).get();
                    }
                    catch(Exception ignored) {}

                    filterResults.values = list;
                    filterResults.count = list.size();
                }

                return filterResults;
            }

            protected void publishResults(CharSequence charSequence, FilterResults filterResults)
            {
                if (filterResults != null && filterResults.values != null)
                    items = (ArrayList)filterResults.values;

                // A non-empty result redraws the rows; an empty one marks the adapter's data as
                // invalid instead.
                if (filterResults != null && filterResults.count > 0)
                {
                    notifyDataSetChanged();
                }
                else
                {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = LayoutInflater.from(getContext()).inflate(R.layout.auto_complete_layout, parent, false);

        // Guards against a position past the end of items after a swap; such a row is returned
        // with no text or icon set.
        if (position < items.size())
        {
            Address address = (Address)items.get(position);
            TextView tv = (TextView)row.findViewById(R.id.countryName);
            ImageView img = (ImageView)row.findViewById(R.id.auto_complete_layout_img);

            img.setImageResource(address.isReference() ? R.drawable.referencia : R.drawable.calle);

            String name = address.getName();

            // Notes are appended in parentheses only while CliSrv.selectedOption is -1. For
            // example, name Main with notes North is shown as Main (North).
            if (address.getNotes().length() > 0 && CliSrv.selectedOption == -1)
                name += " (" + address.getNotes() + ")";

            tv.setText(name);
        }

        return row;
    }

    /**
     * Polls until CliSrv.suggestionResult differs from 0xFF, then returns a copy of
     * CliSrv.streetSuggestions. If the wait runs out it returns an empty list, and if the sleep is
     * interrupted it returns null.
     */
    private static class SuggestionLoader extends AsyncTask<Object, Object, ArrayList>
    {
        @Override
        protected ArrayList doInBackground(Object... params)
        {
            ArrayList list;
            int result;

            try
            {
                list = new ArrayList();
                int waits = 0;

                // Waits at most 2000 times 20 ms for the service's answer
                while (CliSrv.suggestionResult == 0xFF)
                {
                    waits++;
                    Thread.sleep(20);

                    if (waits >= 2000)
                        break;
                }

                result = CliSrv.suggestionResult;
            }
            catch (Exception ignored)
            {
                return null;
            }

            // A loop that ran out of waits leaves result at 0xFF, so the empty list is returned.
            if (result != 0xFF)
            {
                try
                {
                    // Copies element by element into a fresh list, so the adapter never holds
                    // CliSrv's own list object. An error partway through keeps whatever was copied
                    // up to that point.
                    for(int i = 0; i < CliSrv.streetSuggestions.size(); ++i)
                    {
                        list.add(CliSrv.streetSuggestions.get(i));
                    }
                }
                catch (Exception ignored)
                {
                }
            }

            return list;
        }
    }
}

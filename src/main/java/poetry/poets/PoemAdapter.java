/*
 * Binds a list of Poem objects to list rows with an optional title search, for an activity that
 * must be a StihActivity because every click handler casts to it. The constructor keeps the
 * caller's list as the full set and copies it into filteredItems, which every count, item and row
 * lookup reads; filter rebuilds that copy and refreshes the list. Each row's four icons store
 * their row position as a tag, and their handlers read it back at click time to pick the poem from
 * filteredItems and call the activity's send, share, favorite or copy method.
 */
package poetry.poets;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PoemAdapter extends ArrayAdapter<Poem>
{
    private final Activity activity;
    /**
     * Looked up by list position before inflating; on a hit the row is reused with the ViewHolder
     * stored as its tag.
     */
    private Map<Integer, View> viewCache = new HashMap<Integer, View>();
    /**
     * The full, unfiltered list, the same reference given to the ArrayAdapter superclass; filter
     * searches this one.
     */
    List<Poem> items;
    /**
     * `getCount`, `getItem` and `getView` read this; only `filter` narrows it, and only when
     * filtering is enabled.
     */
    ArrayList<Poem> filteredItems;
    /**
     * When false, filter leaves filteredItems as the full copy made in the constructor and sends
     * no refresh.
     */
    boolean filterEnabled = false;

    /**
     * Row child views found once at inflation and stored as the row's tag, so later binds skip
     * findViewById for them.
     */
    private static class ViewHolder
    {
        TextView textView;
        TextView authorView;
        TextView titleView;
        TextView smsCountView;
        ImageView sendSmsView;
        ImageView likeView;
        ImageView copyView;
        ImageView shareView;
        /**
         * Copied from the Poem's own position field on each bind, not from the adapter index.
         */
        int position;
    }

    /**
     * filteredItems is a separate list holding the same Poem objects, so clearing it never empties
     * items.
     */
    public PoemAdapter(Activity activity, ArrayList<Poem> items, boolean filter) {
        super(activity, R.layout.stih_item, items);
        this.activity = activity;
        this.items = items;
        this.filterEnabled = filter;
        filteredItems = new ArrayList<Poem>();
        filteredItems.addAll(items);

    }

    public void filter(String charText) {
        // Lowercasing runs before the enabled check, so a null query throws NullPointerException
        // even when filtering is off.
        charText = charText.toLowerCase(Locale.getDefault());
        if(filterEnabled){

        filteredItems.clear();

        // An empty query restores every poem; otherwise a poem is kept when its lowercased title
        // contains the query, e.g. "rain" keeps a title "Autumn Rain".
        if (charText.length() == 0) {
            filteredItems.addAll(items);
        }
        else {
            for (Poem r : items) {
                if (r.title.toLowerCase(Locale.getDefault()).contains(charText)) {
                    filteredItems.add(r);
                }
            }
        }
        notifyDataSetChanged();
    }
    }

    @Override
    public Poem getItem(int position) {
        // Indexes the filtered list, so the positions the list view passes refer to the current
        // search result, not to items.
        return filteredItems.get(position);
    }

    @Override
    public int getCount() {
        return filteredItems.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = viewCache.get(position);
        ViewHolder holder;
        // On a miss, inflates stih_item, finds the child views and wires the four icon handlers
        // once; the data binding below runs for both new and reused rows.
        if (rowView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            holder = new ViewHolder();
            rowView = inflater.inflate(R.layout.stih_item, null, true);
            holder.textView = rowView.findViewById(R.id.itemText);

            holder.smsCountView = rowView.findViewById(R.id.sms_count);
            holder.authorView = rowView.findViewById(R.id.itemA);
            holder.titleView = rowView.findViewById(R.id.itemTitle);
            holder.sendSmsView = rowView.findViewById(R.id.itemIconSendSMS);
            holder.sendSmsView.setTag(position); //tag will give you the list item position here
            // The handler reads the tag when clicked instead of the captured position, so
            // retagging on rebind makes the button act on the poem the row now shows.
            holder.sendSmsView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Animation myFadeInAnimation = AnimationUtils.loadAnimation(v.getContext(), R.anim.image_click);
                    v.startAnimation(myFadeInAnimation);
                    ((StihActivity)activity).sendSms(filteredItems.get(Integer.parseInt(v.getTag().toString())).text);

                }
            });
            holder.shareView = rowView.findViewById(R.id.itemIconShare);
            holder.shareView.setTag(position);
            holder.shareView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Animation myFadeInAnimation = AnimationUtils.loadAnimation(v.getContext(), R.anim.image_click);
                    v.startAnimation(myFadeInAnimation);
                    ((StihActivity)activity).share(filteredItems.get(Integer.parseInt(v.getTag().toString())).text);
                }
            });
            holder.likeView = rowView.findViewById(R.id.itemIconLike);
            holder.likeView.setTag(position);
            holder.likeView.setOnClickListener(new View.OnClickListener() {
                                                   @Override
                                                   public void onClick(View v) {
                                                       Animation myFadeInAnimation = AnimationUtils.loadAnimation(v.getContext(), R.anim.image_click);
                                                       v.startAnimation(myFadeInAnimation);
                                                       // Builds the favorite record with the same i, t, b,
                                                       // r keys that Poem.load reads, holding the already
                                                       // decrypted title and body.
                                                       JSONObject item = new JSONObject();
                                                       try {
                                                           item.put("i", filteredItems.get((Integer) v.getTag()).poemId);
                                                           item.put("t", filteredItems.get((Integer) v.getTag()).title);
                                                           item.put("b", filteredItems.get((Integer) v.getTag()).text);
                                                           item.put("r", filteredItems.get((Integer) v.getTag()).section);
                                                       } catch (JSONException e) {
                                                           e.printStackTrace();
                                                       }

                                                       ((StihActivity)activity).toggleFavorite(item); // adding/deleting favorites
                                                       // Reads the state back after toggling: star1 when
                                                       // the poem is now a favorite, star0 otherwise.
                                                       if (!((StihActivity) activity).isFavorite(filteredItems.get((Integer) v.getTag()).poemId))
                                                           ((ImageView) v).setImageResource(R.drawable.star0);
                                                       else
                                                           ((ImageView) v).setImageResource(R.drawable.star1);
                                                   }
                                               }

            );


            holder.copyView = rowView.findViewById(R.id.itemIconCopy);
            holder.copyView.setTag(position);
            // Copies the Poem itself, which gives its text through toString, followed by a fixed
            // site suffix.
            holder.copyView.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    Animation myFadeInAnimation = AnimationUtils.loadAnimation(v.getContext(), R.anim.image_click);
                    v.startAnimation(myFadeInAnimation);
                    ((StihActivity)activity).copyText(filteredItems.get(Integer.parseInt(v.getTag().toString())) + " www.poems.example");
                }
            });

            rowView.setTag(holder);
        }
        else
            holder = (ViewHolder) rowView.getTag();

            // Binds data only when the row layout contains the text view.
            if (rowView.findViewById(R.id.itemText) != null) {

                holder.textView.setText(filteredItems.get(position).text);
                holder.titleView.setText(filteredItems.get(position).title);
                holder.authorView.setText(filteredItems.get(position).author);
                holder.smsCountView.setText(filteredItems.get(position).smsParts);

                // Retagging on every bind keeps each icon pointing at the position this row now
                // shows.
                holder.copyView.setTag(position);
                holder.likeView.setTag(position);
                holder.sendSmsView.setTag(position);
                holder.shareView.setTag(position);

                // Sets the star from the activity's favorite state each time, so a reused row
                // never keeps the previous poem's icon.
                if (!((StihActivity) activity).isFavorite(filteredItems.get(position).poemId))
                    holder.likeView.setImageResource(R.drawable.star0);
                else
                    holder.likeView.setImageResource(R.drawable.star1);
            }
        holder.position = filteredItems.get(position).position;
        return rowView;
    }

}

/*
 * Base list fragment that forwards list events to its host activity. On attach it keeps the
 * activity as an OnEventsListFragmentListener. Once the activity is created it wires long clicks
 * and tells the listener the list is ready. Taps and long clicks are then passed on with their
 * position and id, and the listener's result decides whether a long click is consumed.
 */
package se.selmerex.revival.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.ListFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public abstract class EventsListFragment extends ListFragment {
    /**
     * Stays null until an attach succeeds; the later callbacks call it without a null check.
     */
    private OnEventsListFragmentListener listener = null;

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here, with a message naming the
            // host.
            listener = (OnEventsListFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString()
                            + " must implement OnEventsListFragmentListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast happens only for Activity contexts; any other context leaves the listener
            // unchanged.
            if (context instanceof Activity)
                listener = (OnEventsListFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    context.toString()
                            + " must implement OnEventsListFragmentListener");
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The long-click listener is set here because the list view exists only after the
        // fragment's view is created.
        getListView().setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {

                    @Override
                    // For long click item selected
                    public boolean onItemLongClick(AdapterView<?> parent,
                                                   View view, int position, long id) {
                        // Returning true consumes the long click, so no normal click follows.
                        return listener.onListItemLongClick((ListView) parent,
                                view, position, id);
                    }
                });
        // Called after the long-click listener is set, so the host may start filling the list.
        listener.onListActivityCreated();
    }

  /*
   * (non-Javadoc)
   *
   * @see android.support.v4.app.ListFragment#onListItemClick(android.widget.ListView,
   * android.view.View, int, long)
   */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Taps are passed to the host unchanged.
        listener.onListItemSelected(l, v, position, id);
    }

    /**
     * Contract the host activity must implement; package-private, so only hosts in this package
     * can implement it.
     */
    interface OnEventsListFragmentListener {
        void onListActivityCreated();

        boolean onListItemLongClick(ListView l, View v, int position, long id);

        void onListItemSelected(ListView l, View v, int position, long id);
    }
}

/*
 * A pager page that shows one TimerView for a fixed timer slot id given in its arguments. Requests
 * from the view are passed to the hosting activity's TimerFragmentListener together with this slot
 * id. Local "timer-broadcast" intents from the service are filtered by id and applied to the view
 * as remaining time and running state.
 */
package cc.renretia.mutti;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class TimerViewFragment extends Fragment implements TimerView.TimerViewListener {
    private TimerView timerView;
    private int timerId;
    private TimerFragmentListener listener;


    public static TimerViewFragment newInstance(int timerId) {
        TimerViewFragment fragment = new TimerViewFragment();
        Bundle args = new Bundle();
        args.putInt("timerid", timerId);
        fragment.setArguments(args);
        return fragment;
    }

    public TimerViewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Without arguments, the NullPointerException is swallowed and timerId stays 0; a
            // value set earlier through setTimerId is overwritten here when arguments exist.
            this.timerId = getArguments().getInt("timerid");
        } catch (NullPointerException e) {

        }
    }

    public void setTimerId(int timerId) {
        this.timerId = timerId;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only if the host implements the interface; otherwise the start, stop
        // and favorite requests are dropped.
        if(context instanceof TimerFragmentListener)
            this.listener = (TimerFragmentListener) context;
        // Registered for the whole attached period, which also covers the time before onCreateView
        // assigns timerView.
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, new IntentFilter("timer-broadcast"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_timer_view, null);
        // Callbacks from the view come back to this fragment, which adds the slot id before
        // passing them on.
        this.timerView = v.findViewById(R.id.timer_view);
        this.timerView.setTimerViewListener(this);

        return v;
    }

    @Override
    public void onTimerStart(int time) {
        if(listener != null)
            listener.onTimerStart(timerId, time);
    }

    @Override
    public void onTimerStop() {
        if(listener != null)
            listener.onTimerStop(timerId);
    }

    @Override
    public void addFavorite(int time) {
        if(listener != null)
            listener.addFavorite(time);
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing id becomes −1, which never equals the 0–2 page index that the adapter
            // assigns.
            int timerId = intent.getIntExtra("timerid", -1);
            int time = intent.getIntExtra("time", 0);
            if(timerId == TimerViewFragment.this.timerId) {
                // The catch covers broadcasts that arrive before onCreateView has set timerView.
                try {
                    TimerViewFragment.this.timerView.setTime(time);
                    // Zero marks a finished timer and returns the view to its stopped state; any
                    // other value, such as 45, shows it as running.
                    if (time == 0)
                        TimerViewFragment.this.timerView.setRunning(false);
                    else
                        TimerViewFragment.this.timerView.setRunning(true);
                } catch (NullPointerException e) {

                }
            }
        }
    };

    public interface TimerFragmentListener {
        void onTimerStart(int timerId, int time);
        void onTimerStop(int timerId);
        void addFavorite(int time);
    }
}

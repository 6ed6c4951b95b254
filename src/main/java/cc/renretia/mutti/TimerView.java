/*
 * A compound view, inflated from view_timer, where the user sets a duration in seconds with ±1 and
 * ±5 minute buttons, resets it to the stored default, and starts or stops it. It does no counting
 * itself: start, stop and favorite requests go to the TimerViewListener, while setTime and
 * setRunning, called from outside, push the remaining time and the running state back in. While
 * running, the adjust and reset buttons stay disabled.
 */
package cc.renretia.mutti;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TimerView extends LinearLayout  implements View.OnClickListener {
    private Button btnMinFive, btnPlusFive, btnMinOne, btnPlusOne, btnReset, btnStart;
    private TextView txtTime;
    private int time;
    private int defaultTime;
    private boolean running = false;
    private TimerViewListener listener;

    public interface TimerViewListener {
        void onTimerStart(int time);
        void onTimerStop();
        void addFavorite(int time);
    }

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TimerView(Context context) {
        super(context);
        init(context, null);
    }

    public TimerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_timer,this,true);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TimerView);

        // first attribute of the TimerView styleable
        boolean timerOnly = typedArray.getBoolean(0, false);
        // In timer-only mode, the favorite icon and the start/stop row are hidden, so only the
        // adjust controls remain.
        if(timerOnly) {
            findViewById(R.id.imgFav).setVisibility(GONE);
            findViewById(R.id.LayoutStartStop).setVisibility(GONE);
        }

        typedArray.recycle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is read once at construction; later changes to "default_time" reach only
        // views created afterwards.
        this.defaultTime = this.time = prefs.getInt("default_time", getResources().getInteger(R.integer.initial_default_seconds));
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        txtTime = findViewById(R.id.txtTime);
        btnMinFive = findViewById(R.id.btnMinFive);
        btnPlusFive = findViewById(R.id.btnPlusFive);
        btnMinOne = findViewById(R.id.btnMinOne);
        btnPlusOne = findViewById(R.id.btnPlusOne);

        btnMinFive.setOnClickListener(this);
        btnPlusFive.setOnClickListener(this);
        btnMinOne.setOnClickListener(this);
        btnPlusOne.setOnClickListener(this);

        btnStart = findViewById(R.id.btnStart);
        // The listener sees the state from before the click, then running flips even when no
        // listener is set.
        btnStart.setOnClickListener(view -> {
            if(running) {
                if(TimerView.this.listener != null)
                    TimerView.this.listener.onTimerStop();
            } else {
                if (TimerView.this.listener != null)
                    TimerView.this.listener.onTimerStart(time);
            }
            TimerView.this.setRunning(!running);
        });

        btnReset = findViewById(R.id.btnReset);
        btnReset.setOnClickListener(view -> {
            time = defaultTime;
            updateViews();
        });

        ImageView imgFav = findViewById(R.id.imgFav);
        imgFav.setOnClickListener(view -> {
            if(TimerView.this.listener != null)
                TimerView.this.listener.addFavorite(time);
        });

        updateViews();
    }

    public void setTimerViewListener(TimerViewListener listener) {
        this.listener = listener;
    }

    /**
     * While running only the text changes, because updateViews would re-enable the minus buttons
     * that setRunning(true) disabled.
     */
    public void setTime(int seconds) {
        this.time = seconds;
        if(!running)
            updateViews();
        else
            updateTxtTime();
    }



    /**
     * When stopping, all buttons are re-enabled first, and then updateViews disables the minus
     * buttons again if the current time is too small.
     */
    public void setRunning(boolean running) {
        if(!running) {
            btnMinFive.setEnabled(true);
            btnPlusFive.setEnabled(true);
            btnMinOne.setEnabled(true);
            btnPlusOne.setEnabled(true);
            btnReset.setEnabled(true);
            btnStart.setText("Start");
            updateViews();
        } else {
            btnMinFive.setEnabled(false);
            btnPlusFive.setEnabled(false);
            btnMinOne.setEnabled(false);
            btnPlusOne.setEnabled(false);
            btnReset.setEnabled(false);
            btnStart.setText("Stop");
        }
        this.running = running;
    }

    /**
     * A minus button is disabled when subtracting would reach zero or less: 300 s disables −5
     * (300−300 = 0), while 301 s leaves it on, yielding 1 s. The buttons alone therefore keep a
     * positive time positive.
     */
    private void updateViews() {
        if(time <= 300)
            btnMinFive.setEnabled(false);
        else
            btnMinFive.setEnabled(true);
        if(time <= 60)
            btnMinOne.setEnabled(false);
        else
            btnMinOne.setEnabled(true);
        updateTxtTime();
    }

    private void updateTxtTime() {
        // Minutes are not wrapped into hours: 125 s shows "2:05" and 3725 s shows "62:05".
        this.txtTime.setText(String.format("%d:%02d", time/60, time%60));
    }


    @Override
    public void onClick(View view) {
        // Compares against the four adjust buttons; any other clicked view changes nothing, but
        // still refreshes the views.
        if (view.equals(btnMinFive))
            time -=  300;
        else if(view.equals(btnPlusFive))
            time +=  300;
        else if(view.equals(btnMinOne))
            time -=  60;
        else if(view.equals(btnPlusOne))
            time += 60;

        updateViews();
    }

    public int getTime() {
        return time;
    }

}

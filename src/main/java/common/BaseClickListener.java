package common;

import android.view.View;

/**
 * The app's click listener base: subclasses handle the click in onViewClick.
 */
public abstract class BaseClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        onViewClick(v);
    }

    public abstract void onViewClick(View v);
}

/*
 * Names view ids from R, each under the same name as the id.
 */
package res;

import com.galvolix.videomerger.R;

public final class ViewIds {
    public static final int adViewContainer = R.id.adViewContainer;
    public static final int bottomContainer = R.id.bottomContainer;
    public static final int buttonIcon = R.id.buttonIcon;
    /**
     * In report rows, clicking the view with this id shares the file: ConvertTest clicks it and
     * expects ACTION_SEND.
     */
    public static final int cancelButton = R.id.cancelButton;
    public static final int errorArea = R.id.errorArea;
    public static final int errorText = R.id.errorText;
    public static final int fileName = R.id.fileName;
    public static final int finishLayout = R.id.finishLayout;
    public static final int icon = R.id.icon;
    public static final int info = R.id.info;
    public static final int listView = R.id.listView;
    public static final int loadingSpinner = R.id.loadingSpinner;
    /**
     * This view is visible only in a report row whose output file exists.
     */
    public static final int openArea = R.id.openArea;
    public static final int openButton = R.id.openButton;
    public static final int openIcon = R.id.openIcon;
    public static final int percent = R.id.percent;
    public static final int progressArea = R.id.progressArea;
    public static final int progressBar = R.id.progressBar;
    public static final int progressLayout = R.id.progressLayout;
    public static final int progressMax = R.id.progressMax;
    public static final int progressTextView = R.id.progressTextView;
    public static final int progressTitle = R.id.progressTitle;
    public static final int removeAdView = R.id.removeAdView;
    public static final int retryButton = R.id.retryButton;
    public static final int retryIcon = R.id.retryIcon;
    public static final int secondaryTime = R.id.secondaryTime;
    /**
     * While a task runs, clicking this view sends the service ACTION_CANCEL_PROCESS.
     */
    public static final int startButton = R.id.startButton;
    public static final int statusIcon = R.id.statusIcon;
    /**
     * Shows the running task's title, e.g. long.mp4.
     */
    public static final int statusTextView = R.id.statusTextView;
    public static final int subtitle = R.id.subtitle;
    public static final int time = R.id.time;
    public static final int title = R.id.title;
    /**
     * A menu item id. Its action view is a TextView that shows the stop text while a conversion
     * runs.
     */
    public static final int toggle = R.id.toggle;
}

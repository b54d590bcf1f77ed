/*
 * Names string resource ids from R. Some fields keep an upper-case form and others use camel case.
 */
package res;

import com.galvolix.videomerger.R;

public final class StringIds {
    public static final int ACTIVITY_TITLE = R.string.activity_title;
    public static final int BACK_TO_APP_MESSAGE = R.string.back_to_app_message;
    public static final int SHARE_CHOOSER_TITLE = R.string.share_chooser_title;
    public static final int NO_APP_FOUND = R.string.no_app_found;
    public static final int STOP_CONVERSION = R.string.stop_conversion;
    public static final int START_CONVERSION = R.string.start_conversion;
    public static final int failed = R.string.failed;
    public static final int cancelled = R.string.cancelled;
    public static final int noSpaceLeft = R.string.no_space_left;
    /**
     * Report rows show this text when their output file is gone, as ConvertTest checks.
     */
    public static final int fileNotFound = R.string.file_not_found;
    public static final int finishTitle = R.string.finish_title;
    public static final int finishSubtitle = R.string.finish_subtitle;
    public static final int finishContentTitle = R.string.finish_content_title;
    public static final int noTasksAdded = R.string.no_tasks_added;
    /**
     * The text takes the task limit as its argument. ConvertTest fills it with 10 and expects it
     * as the toast.
     */
    public static final int maxTasksReached = R.string.max_tasks_reached;
    public static final int progressChannelName = R.string.progress_channel_name;
    public static final int finishChannelName = R.string.finish_channel_name;
    public static final int progressSubtitle = R.string.progress_subtitle;
    public static final int preparingTitle = R.string.preparing_title;
    public static final int preparingSubtitle = R.string.preparing_subtitle;
}

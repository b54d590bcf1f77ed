package util;

/** Fixed texts of the app, also handed to EvnoMexActivity as its banner and interstitial ids. */
public class AppStrings {

    public static String getAppName() {
        return "Video Merger";
    }

    public static String getAppDescription() {
        return "Merge videos into one";
    }
}

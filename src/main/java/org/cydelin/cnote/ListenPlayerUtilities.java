/*
 * Converts between playback milliseconds, whole-percent seek-bar progress and timer text.
 */
package org.cydelin.cnote;

/**
 * Player Utilities Class
 */
public class ListenPlayerUtilities {

  public int getProgressPercentage(long currentDuration, long totalDuration){
    Double percentage = (double) 0;

    // Truncates both values to whole seconds first: 90,500 of 181,000 ms gives 90/181*100 = 49.7,
    // returned as 49.
    long currentSeconds = (int) (currentDuration / 1000);
    long totalSeconds = (int) (totalDuration / 1000);

    // calculating percentage
    percentage =(((double)currentSeconds)/totalSeconds)*100;
    return percentage.intValue();
  }

  public String milliSecondsToTimer(long milliseconds) {
    String finalTimerString = "";
    String secondsString = "";

    // Convert total duration into time
    int hours = (int)( milliseconds / (1000 * 60 * 60));
    // 3,725,000 ms gives 1 h, 2 min and 5 s, shown as "1:2:05". Hours appear only when non-zero,
    // and minutes are not padded.
    int minutes = (int)(milliseconds % (1000 * 60 * 60) / 60000);
    int seconds = (int) ((milliseconds % (1000 * 60 * 60) % 60000) / 1000);
    // Add hours if there
    if(hours > 0) {
      finalTimerString = hours + ":";
    }

    // Prepending 0 to seconds if it is one digit
    if (seconds < 10) {
      secondsString = "0" + seconds;
    } else {
      secondsString = "" + seconds;
    }

    finalTimerString += minutes + ":" + secondsString;

    // return timer string
    return finalTimerString;
  }

  public int progressToTimer (int progress, int totalDuration) {
    int currentDuration = 0;
    // Works in whole seconds: progress 25 of 200,500 ms uses 200 s, giving 50 s, returned as
    // 50,000 ms.
    totalDuration = totalDuration / 1000;
    currentDuration = (int) ((((double)progress) / 100) * totalDuration);

    return currentDuration * 1000; // Millis
  }
}

/*
 * On start, sets the loading screen's text to a welcome message. The message is a time-of-day
 * greeting, with the logged-in person's first name placed into it when that name is non-empty.
 */
package com.evvorix.fcframework;

import android.os.Bundle;

import com.evvorix.fcframework.utils.SplashHelper;

import java.util.Calendar;
import java.util.Date;

public class LoadingActivity extends com.evvorix.loyaltyapp.LoadingActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getTimeMessage calls equals on this value, so SplashHelper has to return a non-null
        // string here.
        String firstName = SplashHelper.getLoggedInPersonFirstName(this);
        String welcomeMSG = getTimeMessage(firstName);

        mText.setText(welcomeMSG);
    }

    /**
     * Builds a time-of-day welcome message, including the logged in user's name if not empty.
     */
    private String getTimeMessage(String user){

        Date currentTime;
        currentTime = new Date();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentTime);
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        String timeOfTheDay = "";
        // HOUR_OF_DAY is always 0–23, so exactly one bucket matches: 0–5 night, 6–11 morning,
        // 12–17 afternoon, 18–23 evening. Example: 14 selects the afternoon string.
        if(hour >= 0 && hour < 6){
            timeOfTheDay = getString(R.string.fc_welcome_night);
        } else if(hour >= 6 && hour < 12){
            timeOfTheDay = getString(R.string.fc_welcome_morning);
        } else if(hour >= 12 && hour < 18){
            timeOfTheDay = getString(R.string.fc_welcome_afternoon);
        } else if(hour >= 18 && hour < 24){
            timeOfTheDay = getString(R.string.fc_welcome_evening);
        }

        // A non-empty name gets a leading space, so the greeting reads correctly whether or not a
        // name is present. An empty name stays empty.
        if(!user.equals("")){
            user = String.format(" %s", user);
        }
        // The chosen string resource is used as the format pattern, with the name (or the empty
        // string) as its single argument.
        return String.format(timeOfTheDay, user);
    }
}

/*
 * Picks the display name the chat/call SDK shows for a user, depending on where the name appears.
 * Call notifications use the nickname, other call screens use the email, and everything else uses
 * first and last name joined by a space. Whenever the chosen detail is missing, it returns
 * defaultName.
 */
package com.android.app.privator;

import com.privator.android_sdk.PrivatorComponent;
import com.privator.android_sdk.FormatContext;
import com.privator.android_sdk.utils.provider.UserDetails;
import com.privator.android_sdk.utils.provider.UserDetailsFormatter;

public class PrivatorUserDetailsFormatter implements UserDetailsFormatter {
    String defaultName = "Operatore Servizio Clienti";

    @Override
    public String format(UserDetails userDetails, FormatContext context) {
        if (context.getComponent() instanceof PrivatorComponent.CallComponent) {

            if (context.isNotification()) {
                String cleanNickname = userDetails.getNickName();

                if (cleanNickname != null) {
                    return cleanNickname;
                }
            } else {
                String email = userDetails.getEmail();

                if (email != null) {
                    return email;
                }

            }
        } else {
            // Outside calls, show first and last name.
            String first = userDetails.getFirstName();
            String last = userDetails.getLastName();
            // Both parts are required: a first name with a null last name yields defaultName
            // rather than a half name.
            if (first != null && last != null) {
                return first + " " + last;
            }
        }

        return defaultName; // fallback when no detail is available
    }
}

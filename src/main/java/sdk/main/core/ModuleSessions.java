/*
 * Session and user bookkeeping. beginSession stores the start time and records begin_session, and
 * endSession records end_session with the whole seconds elapsed since then. Sessions, handed out
 * by CoreInternal.sessions, records login, profile updates and logout as system events with user
 * details, and keeps the stored user id and ModuleIAM in step.
 */
package sdk.main.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Sessions (begun by the first started activity, ended by the last stopped one) and the user:
 * login and logout set or clear the user id and tell ModuleIAM.
 */
class ModuleSessions extends ModuleBase {
    final Sessions sessionsInterface = new Sessions();
    private long sessionStartMs;

    ModuleSessions(CoreInternal coreInternal) {
        super(coreInternal);
    }

    void beginSession() {
        sessionStartMs = UtilsTime.currentTimestampMs();
        _int.moduleEvents.recordEventInternal("begin_session", null, null, true);
    }

    void endSession() {
        Map<String, Object> segmentation = new HashMap<>();
        // Integer division drops the remainder: 125999 ms gives a duration of 125.
        segmentation.put("duration", (UtilsTime.currentTimestampMs() - sessionStartMs) / 1000);
        _int.moduleEvents.recordEventInternal("end_session", segmentation, null, true);
    }

    public class Sessions {
        public void recordLogin(UserDetails userDetails) {
            // The id is stored before the login event is recorded, so a listener that reads
            // getUserId during that event already sees the new user.
            _int.config_.sharedPref.setPreference(CoreInternal.USER_ID_PREF, userDetails.getUserId());
            _int.moduleEvents.recordEventInternal("login", null, userDetails, true);
            _int.moduleIAM.updateUserId(userDetails.getUserId());
        }

        public void updateProfile(UserDetails userDetails) {
            _int.moduleEvents.recordEventInternal("update_profile", null, userDetails, true);
        }

        public void recordLogout() {
            // The logout event is built with the id that is still stored, so it names the user who
            // is logging out; the id is cleared only afterwards.
            _int.moduleEvents.recordEventInternal("logout", null, new UserDetails<>(_int.getUserId()), true);
            _int.config_.sharedPref.setPreference(CoreInternal.USER_ID_PREF, null);
            _int.moduleIAM.updateUserId(null);
        }
    }
}

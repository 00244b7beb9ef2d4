/*
 * Turns an exception into the app_crashed system event. The printed stack trace and a nonfatal
 * flag go into the segmentation, and the event is recorded through ModuleEvents, so it is queued
 * and raised to listeners like any other system event. Crashes is the public face handed out by
 * CoreInternal.crashes.
 */
package sdk.main.core;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Records handled and unhandled exceptions as the "app_crashed" system event with the stack trace.
 */
class ModuleCrash extends ModuleBase {
    final Crashes crashesInterface = new Crashes();

    ModuleCrash(CoreInternal coreInternal) {
        super(coreInternal);
    }

    void recordException(Throwable exception, boolean handled) {
        StringWriter stackTrace = new StringWriter();
        exception.printStackTrace(new PrintWriter(stackTrace));
        Map<String, Object> segmentation = new HashMap<>();
        segmentation.put("stacktrace", stackTrace.toString());
        // nonfatal is true for handled exceptions and false for unhandled ones.
        segmentation.put("nonfatal", handled);
        _int.moduleEvents.recordEventInternal("app_crashed", segmentation, null, true);
    }

    public class Crashes {
        public void recordHandledException(Throwable exception) {
            recordException(exception, true);
        }

        public void recordUnhandledException(Throwable exception) {
            recordException(exception, false);
        }
    }
}

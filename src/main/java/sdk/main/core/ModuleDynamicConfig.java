package sdk.main.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists dynamic config as one JSON object string in SharedPref. Every read loads the whole
 * store and every write rewrites it.
 */
class ModuleDynamicConfig extends ModuleBase {
    DynamicConfig dynamicConfigInterface = null;
    ModuleLog L;

    ModuleDynamicConfig(CoreInternal intrack, Config config) {
        super(intrack);
        L = intrack.L;
        L.v("[ModuleDynamicConfig] Initialising");

        dynamicConfigInterface = new DynamicConfig();
    }

    /**
     * Internal method to update dynamic config value store
     * @param fresh new values to store
     */
    void updateDynamicConfigValues(JSONObject fresh, Boolean isIncremental){
        L.d("[ModuleDynamicConfig] Updating dynamic config values");

        DynamicConfigValueStore store = loadConfig();
        // isIncremental is unboxed, so a null value throws. A full update replaces the store,
        // while an incremental one overwrites only the keys in fresh and keeps the rest. A full
        // update with a null fresh leaves the store empty.
        if(!isIncremental){
            //not in incremental mode, clear all previous values
            store.values = new JSONObject();
        }
        store.mergeValues(fresh);
        CoreInternal.sharedInstance().L.d("[ModuleDynamicConfig] Finished dynamic config processing, starting saving");
        saveConfig(store);

        CoreInternal.sharedInstance().L.d("[ModuleDynamicConfig] Finished dynamic config saving");
    }

    Object getValue(String key){
        DynamicConfigValueStore values = loadConfig();
        return values.getValue(key);
    }

    /**
     * Internal method to store dynamic config values in the mobile storage
     */
    void saveConfig(DynamicConfigValueStore store){
        _int.connectionQueue_.getSharedPref().setDynamicConfigValues(store.dataToString());
    }

    /**
     * Internal method to load stored dynamic config values
     */
    DynamicConfigValueStore loadConfig(){
        SharedPref cs = _int.connectionQueue_.getSharedPref();
        String valuesString = cs.getDynamicConfigValues();
        // Missing or empty storage gives an empty store. A corrupt string is logged and also gives
        // an empty store, so reads never fail on bad stored data.
        DynamicConfigValueStore values = DynamicConfigValueStore.dataFromString(valuesString);

        return values;
    }

    void clearValueStore(){
        // dataFromString reads an empty string back as an empty store.
        _int.connectionQueue_.getSharedPref().setDynamicConfigValues("");
    }

    /**
     * Internal method.
     * Obtains all stored dynamic config values from the stored information
     */
    Map<String, Object> getAllDynamicConfigValuesInternal(){
        DynamicConfigValueStore values = loadConfig();
        return values.getAllValues();
    }

    static class DynamicConfigValueStore {
        public JSONObject values = new JSONObject();

        /**
         * Add to the internal store with values received from the server
         */
        public void mergeValues(JSONObject fresh){
            if(fresh == null){
                return;
            }

            Iterator<String> iter = fresh.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                try {
                    // A failure on one key is logged and the remaining keys are still merged.
                    Object value = fresh.get(key);
                    values.put(key, value);
                } catch (Exception e) {
                    CoreInternal.sharedInstance().L.e("[DynamicConfigValueStore] Failed merging new dynamic config values");
                }
            }
        }

        /**
         * Get all values from the internal store
         */
        public Map<String, Object> getAllValues(){
            // Returns a copy, so changing the map does not change the stored values. Values are
            // org.json types: nested data comes back as JSONObject or JSONArray, and JSON null as
            // JSONObject.NULL.
            Map<String, Object> ret = new HashMap<>();
            Iterator<String> keys = values.keys();

            while(keys.hasNext()){
                String key = keys.next();
                try {
                    ret.put(key, values.get(key));
                } catch (Exception ex){
                    CoreInternal.sharedInstance().L.e("[DynamicConfigValueStore] Got JSON exception while calling 'getAllValues': " + ex.toString());
                }
            }

            return ret;
        }

        /**
         * Get some value from the internal storage
         */
        public Object getValue(String key){
            // opt returns null for an absent key instead of throwing.
            return values.opt(key);
        }

        public static DynamicConfigValueStore dataFromString(String storageString){
            if(storageString == null || storageString.isEmpty()){
                return new DynamicConfigValueStore(new JSONObject());
            }

            JSONObject values;
            try {
                values = new JSONObject(storageString);
            }
            catch (JSONException e) {
                CoreInternal.sharedInstance().L.e("[DynamicConfigValueStore] Couldn't decode DynamicConfigValueStore successfully: " + e.toString());
                values = new JSONObject();
            }

            return new DynamicConfigValueStore(values);
        }

        private DynamicConfigValueStore(JSONObject values){
            this.values = values;
        }

        /**
         * Get the internal values stored in a way in which they can be stored in storage
         */
        public String dataToString(){
            return values.toString();
        }
    }

    /**
     * Initialises the MQTT controller once SDK init has finished
     * @param config: passed data where all init info is found
     */
    @Override
    public void initFinished(final Config config) {
        L.d("[Init] Automatically updating dynamic config values");
        // The application context is passed so the controller does not hold on to an activity.
        MqttController.INSTANCE.init(config.context.getApplicationContext());
    }

    @Override
    public void halt() {
        dynamicConfigInterface = null;
    }
    public class DynamicConfig {

        /**
         * Obtain all the dynamic config values that are currently stored (locally)
         */
        public Map<String, Object> getAllValues(){
            // Locks on the core instance, so this read is serialized with other code synchronized
            // on it.
            synchronized (_int) {
                L.i("[DynamicConfig] Calling 'getAllValues'");

                return getAllDynamicConfigValuesInternal();
            }
        }
    }
}

/*
 * Holds one connection plan's settings as public mutable fields with built-in defaults.
 * EngineSettings creates a fresh instance for each plan name and overwrites only the fields whose
 * child elements appear in the XML. The index constants select slots in EngineSettings.plans, and
 * PLAN_NAMES lists the element names that name each plan.
 */
package se.selmerex.revival.core;

import se.selmerex.revival.IConnectionCondition;

class ConnectionPlan
{
    // plan index
    public static final int DEFAULT_PLAN = 0;
    public static final int WIFI_PLAN = 1;
    public static final int ROAMING_PLAN = 2;
    public static final int CRADLED_PLAN = 3;
    
    /**
     * Entries are ordered to match the index constants, so PLAN_NAMES[WIFI_PLAN] is "wifiplan".
     */
    public static final String[] PLAN_NAMES =
    { 
        "defaultplan" ,
        "wifiplan" ,
        "roamingplan" ,
        "cradledplan"
    };

    public static final int OCCURANCE_REPEAT = 0;
    public static final int OCCURANCE_ONCE = 1;
    public static final int OCCURANCE_WEEKDAY = 2;
    public static final int OCCURANCE_WEEKEND = 3;

    public int type = DEFAULT_PLAN;
    public boolean secure = false;
    public int occurance = OCCURANCE_REPEAT;        
    public boolean selectable = true;
    public boolean enabled = true;
    public boolean forceNoProxy = false;
    public boolean closeOnIdle = false;
    public boolean incrementOnReconnectDelay = true;
    public boolean autoswitchNetwork = true;
    
    public int interval = 1500;
    /**
     * -1 marks that no start or stop time was given; parsed values come from
     * Util.hourMinuteToLong.
     */
    public long startTime = -1;
    public long stopTime = -1;
    
    public int heartbeatStep = 300;
    public int heartbeatDefault = 480;
    public int heartbeatMin = 480;
    public int heartbeatMax = 1680;
    public int networkTimeout = 30000;
    public int sessionTimeout=20;

    public int connectRetries = 5;
    public int reconnectDelay = 900;
    public int reconnectDelayMax = 60*60*4;
    
    public String name = "";
    public String fallbackPlan = "";
    
    public IConnectionCondition[] conditions = null;
}

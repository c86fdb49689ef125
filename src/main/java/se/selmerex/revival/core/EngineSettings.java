/*
 * Builds the engine configuration from an XML settings stream. load parses the stream into a DOM,
 * then parse walks the children of the first engine element and dispatches by lower-cased tag name
 * to helpers for connection plans, device logging and features; finally it collects plugin
 * settings from the first plugins element. Plans are resolved by name, and a plan whose conditions
 * fail is replaced by its fallback plan, with fallbackChain tracking the names being resolved to
 * stop loops. Fields absent from the XML keep their declared defaults, and mergeSettings is a
 * separate static helper that merges one settings DOM into another.
 */
package se.selmerex.revival.core;

import android.text.TextUtils;
import android.util.Pair;

import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.selmerex.revival.IConnectionCondition;
import se.selmerex.revival.RevivalException;
import se.selmerex.revival.deviceinfo.DeviceInfoTree;
import se.selmerex.revival.deviceinfo.LogEntryInfo;
import se.selmerex.revival.plugin.PluginSettings;
import se.selmerex.util.Util;
import se.selmerex.util.Xml;

public class EngineSettings
{
    public String config = "";
    public int uirule = 1;
    public int wdpport = 16420;

    public String uri = "registration.revivalmobile.net:443/revival";
    public String key = "";
    public String domain = "";

    public boolean languageEnabled = true;

    public boolean loggingEnabled = true;
    public int loggingLevel = 1;
    public int loggingMaxSize = 256 * 1024;

    /**
     * Filled by parseFeatures as rows of {feature id, value}, both narrowed to bytes; it stays
     * null when no feature is configured, which GetFeature reports as -1.
     */
    private byte features[][] = null; 
    public static final int FEATURE_APP_METERING = 1;

    public ConnectionPlan[] plans = null;
    /**
     * Lower-cased names of plans whose resolution is in progress in parseConnectionPlan. Each name
     * is added before recursing into its fallback and removed afterwards, so the list is empty
     * between parses.
     */
    private final ArrayList<String> fallbackChain = new ArrayList<>();
    public PluginSettings[] pluginSettings = null;

    public DeviceInfoTree devInfoSession = null;
    public DeviceInfoTree devInfoLog = null;

    /**
     * Three plan slots are allocated, indexed by the DEFAULT, WIFI and ROAMING constants, and each
     * stays null until a connection element fills it. Both device info trees are built with the
     * current Engine instance.
     */
    private EngineSettings()
    {
        plans = new ConnectionPlan[3];
        devInfoSession = new DeviceInfoTree(Engine.getInstance());
        devInfoLog = new DeviceInfoTree(Engine.getInstance());
    }
    
    /**
     * Parses the stream at once. A stream the Xml helper cannot turn into a document, or a
     * document without an engine element, raises RevivalException, while a malformed number in an
     * integer field surfaces as NumberFormatException from Integer.parseInt.
     */
    public static EngineSettings load( InputStream settingsStream )
        throws RevivalException
    {
        EngineSettings engineSettings = new EngineSettings();
        engineSettings.fromInputStream(settingsStream);
        return engineSettings;
    }
    
    /**
     * Returns settings holding only the declared defaults, with empty plan slots, without parsing
     * anything.
     */
    public static EngineSettings create()
    {
        return new EngineSettings();
    }

    private void fromInputStream( InputStream settingsStream )
        throws RevivalException
    {
        Document settingsDoc = Xml.domDocumentFromInputStream(settingsStream);
        if( settingsDoc != null )
        {
            parse(settingsDoc);
        }
        else
        {
            throw new RevivalException("Failed to load engine settings");            
        }
    }
    
    /**
     * Only element children that have content are read, and the value is the node value of the
     * first child. So <uri>host</uri> yields host, while an element whose first child is a nested
     * element yields null. Unrecognized tags are skipped, and a later duplicate tag overwrites an
     * earlier one.
     */
    private void parse( Document settings )
        throws RevivalException
    {
        String name;
        String value;
        NodeList props;

        Element d = settings.getDocumentElement();
        d.normalize();
        // Everything before the plugins step depends on this element; without it the method throws
        // before plugins are read.
        Element s = Xml.findFirstElementByName("engine",d);
        
        if( s!=null )
        {
            props = s.getChildNodes();
            // The trees are cleared once here, so entries from every devicelogging element in this
            // section add up in them.
            devInfoSession.clear();
            devInfoLog.clear();
            for( int i=0; i < props.getLength(); i++ )
            {
                Node item = props.item(i);
                if( item.getNodeType()==Node.ELEMENT_NODE && item.hasChildNodes() )
                {
                    name = item.getNodeName().toLowerCase();
                    value = item.getFirstChild().getNodeValue();
                    if( name.equals("config") )
                    {
                        config = value;
                    }
                    else if( name.equals("uirule") )
                    {
                        // Integer.parseInt does not trim, so whitespace around the number makes it
                        // throw NumberFormatException.
                        uirule = Integer.parseInt(value);
                    }
                    else if( name.equals("wdpport") )
                    {
                        wdpport = Integer.parseInt(value);
                    }
                    else if( name.equals("uri") )
                    {
                        uri = value;
                    }
                    else if( name.equals("key") )
                    {
                        key = value;
                    }
                    else if( name.equals("domain") )
                    {
                        domain = value;
                    }
                    else if( name.equals("connection") )
                    {
                        // plans
                        Element plansElem = Xml.findFirstElementByName("plans", (Element) item);
                        // Plan names are read from the defaultplan, wifiplan and roamingplan
                        // children of the connection element, while the plan bodies live under its
                        // plans child. If stringFromChildElement returns null, the slot gets a
                        // default plan whose name is null. Without a plans child the slots keep
                        // their earlier contents.
                        if( plansElem!=null )
                        {
                            String planName;
                            planName = Xml.stringFromChildElement("defaultplan", (Element) item);
                            plans[ConnectionPlan.DEFAULT_PLAN] = parseConnectionPlan(planName, plansElem);

                            planName = Xml.stringFromChildElement("wifiplan", (Element) item);
                            plans[ConnectionPlan.WIFI_PLAN] = parseConnectionPlan(planName, plansElem);
                            
                            planName = Xml.stringFromChildElement("roamingplan", (Element) item);
                            plans[ConnectionPlan.ROAMING_PLAN] = parseConnectionPlan(planName, plansElem);
                        }                        
                    }
                    else if( name.equals("language") )
                    {
                        // The current field value is passed as the fallback argument to each of
                        // these helpers.
                        languageEnabled = Xml.booleanFromChildElement("enabled",(Element)item, languageEnabled );
                    }
                    else if( name.equals("logging") )
                    {
                        loggingEnabled = Xml.booleanFromChildElement("enabled",(Element)item, loggingEnabled );
                        loggingLevel = Xml.intFromChildElement("level",(Element)item, loggingLevel );
                        loggingMaxSize = Xml.intFromChildElement("maxsize",(Element)item, loggingMaxSize );
                    }
                    else if( name.equals("devicelogging") )
                    {
                        parseDeviceLogging(item);
                    }
                    else if( name.equals("features") )
                    {
                        parseFeatures(item);
                    }
                }
            }
        }
        else
            throw new RevivalException("Settings document not valid");

        // Looked up from the document root rather than inside the engine element, and read even
        // when the engine section held no recognized tags.
        Element plugins = Xml.findFirstElementByName("plugins",d);
        if( plugins!=null )
        {
            props = plugins.getChildNodes();
            if( props!=null && props.getLength()>0 )
            {
                ArrayList<PluginSettings> l = new ArrayList<>();
                for( int i=0; i < props.getLength(); i++ )
                {
                    Node item = props.item(i);
                    if( item.getNodeType()==Node.ELEMENT_NODE && item.hasChildNodes() )
                    {
                        PluginSettings ps = parsePluginSettings(item);
                        if( ps!=null )
                        {
                            l.add(ps);
                        }
                    }
                }
                // pluginSettings stays null, not an empty array, when no child yields a plugin.
                if( l.size() > 0 )
                    pluginSettings = l.toArray(new PluginSettings[l.size()]);
            }
        }
    }
    
    /**
     * Returns a new plan with defaults, named planName, overwritten by the children of the element
     * named planName under plansElem; a null name or no matching element gives the defaults.
     * Children are applied in document order. When a conditions child holds a condition that is
     * not allowed, the method returns the plan resolved from fallbackPlan instead and ignores any
     * children after conditions. Because fallbackPlan is read at that moment, a fallbackplan
     * element must come before conditions to take effect.
     */
    private ConnectionPlan parseConnectionPlan( String planName, Element plansElem )
    {
        NodeList props;

        ConnectionPlan plan = new ConnectionPlan();
        plan.name = planName;
        if( planName!=null )
        {
            Element e = Xml.findFirstElementByName(planName, plansElem);
            if( e!=null )
            {
                props = e.getChildNodes();
                for( int i=0; i < props.getLength(); i++ )
                {
                    Node item = props.item(i);
                    if( item.getNodeType()==Node.ELEMENT_NODE && item.hasChildNodes() )
                    {
                        String name = item.getNodeName().toLowerCase();
                        String value = item.getFirstChild().getNodeValue();
                        if( name.equals("enabled") )
                        {
                            plan.enabled = Util.booleanFromString(value, plan.enabled);
                        }
                        else if( name.equals("interval") )
                        {
                            plan.interval = Integer.parseInt(value);
                        }
                        else if( name.equals("occurance") )
                        {
                            plan.occurance = occuranceFromString(value);
                        }
                        else if( name.equals("starttime") )
                        {
                            plan.startTime = Util.hourMinuteToLong(value);
                        }
                        else if( name.equals("stoptime") )
                        {
                            plan.stopTime = Util.hourMinuteToLong(value);
                        }
                        else if( name.equals("heartbeatstep") )
                        {
                            plan.heartbeatStep = Integer.parseInt(value);
                        }
                        else if( name.equals("heartbeatdefault") )
                        {
                            plan.heartbeatDefault = Integer.parseInt(value);
                        }
                        else if( name.equals("heartbeatmin") )
                        {
                            plan.heartbeatMin = Integer.parseInt(value);
                        }
                        else if( name.equals("heartbeatmax") )
                        {
                            plan.heartbeatMax = Integer.parseInt(value);
                        }
                        else if( name.equals("autoswitchnetwork") )
                        {
                            plan.autoswitchNetwork = Util.booleanFromString(value, plan.autoswitchNetwork);
                        }
                        else if( name.equals("networktimeout") )
                        {
                            plan.networkTimeout = Integer.parseInt(value);
                        }
                        else if( name.equals("sessiontimeout") )
                        {
                            plan.sessionTimeout = Integer.parseInt(value);
                        }
                        else if( name.equals("security") )
                        {
                            // Any other value, in any case, for example tls, leaves secure false.
                            plan.secure = value!=null&&value.toLowerCase().equals("ssl");
                        }
                        else if( name.equals("forcenoproxy") )
                        {
                            plan.forceNoProxy = Util.booleanFromString(value,plan.forceNoProxy);
                        }
                        else if( name.equals("closeonidle") )
                        {
                            plan.closeOnIdle = Util.booleanFromString(value,plan.closeOnIdle);
                        }
                        else if( name.equals("connectretries") )
                        {
                            plan.connectRetries = Integer.parseInt(value);
                        }
                        else if( name.equals("fallbackplan") )
                        {
                            plan.fallbackPlan = value;
                        }
                        else if( name.equals("reconnect") )
                        {
                            // Reconnect settings come from nested delay, increment and max
                            // children, not from the element's own text.
                            plan.reconnectDelay = Xml.intFromChildElement("delay",(Element)item,plan.reconnectDelay);
                            plan.incrementOnReconnectDelay = Xml.booleanFromChildElement("increment",(Element)item,plan.incrementOnReconnectDelay);
                            plan.reconnectDelayMax = Xml.intFromChildElement("max",(Element)item,plan.reconnectDelayMax);
                        }
                        else if( name.equals("conditions") )
                        {
                            // Conditions are instantiated and evaluated here, so compliance is
                            // decided once, when the settings are loaded. A null result means no
                            // usable condition, and the plan is kept.
                            plan.conditions = parseConnectionPlanConditions(item);
                            if( plan.conditions!=null )
                            {
                                for( IConnectionCondition cc : plan.conditions )
                                {
                                    // The first condition reporting not allowed decides the
                                    // switch; later conditions are not checked.
                                    if( cc.isAllowed()==false )
                                    {
                                        String fallbackPlan = plan.fallbackPlan;
                                        if( fallbackPlan!=null&&(fallbackPlan.equalsIgnoreCase(planName)||fallbackChain.contains(fallbackPlan.toLowerCase())) )
                                        { // Don't allow plans to fall back on themselves or on a plan already tried
                                            fallbackPlan = null;
                                        }                 
                                        // Logging is skipped when no Engine instance exists, but
                                        // the switch to the fallback still happens.
                                        Engine engine = Engine.getInstance();
                                        if( engine!=null )
                                        {
                                            engine.writeToRevivalLog( 5,
                                                    "Connection plan '" + planName +
                                                    "' not compliant: " + cc.getErrorString());
                                            if( !TextUtils.isEmpty(fallbackPlan) )
                                            {
                                                engine.writeToRevivalLog( 5,
                                                        "Will try to use fallback plan '" +
                                                        fallbackPlan + "' instead");                         
                                            }
                                        }
                                        // Example: plan a falls back to b and b falls back to a,
                                        // and both have failing conditions. Resolving a adds a to
                                        // the chain and parses b. The fallback of b is a, which is
                                        // in the chain, so it is nulled and b is replaced by a
                                        // default plan with a null name. Each call then removes
                                        // its own name, and the chain is empty again.
                                        fallbackChain.add(planName.toLowerCase());
                                        plan = parseConnectionPlan(fallbackPlan, plansElem);
                                        fallbackChain.remove(planName.toLowerCase());
                                        return plan;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return plan;
    }

    /**
     * Turns each child element of the conditions node into an IConnectionCondition by reading its
     * enabled and component children and instantiating the named class. Disabled entries and
     * entries without a component are dropped, so they never block a plan. Returns null rather
     * than an empty array when nothing valid remains.
     */
    private IConnectionCondition[] parseConnectionPlanConditions( Node node )
    {                
        IConnectionCondition[] conditions = null;        
        NodeList conditionNodes = node.getChildNodes();
        Node conditionNode;
        String component;
        String name;
        String value;
        boolean enabled;
        int iteration;
        Node condParameterNode;
        NodeList condParameterNodes;
        int validConditionCount = 0;
        int conditionNodesCount = conditionNodes.getLength();
        
        if( conditionNodesCount > 0 )
        {
            ArrayList<IConnectionCondition> validConditions = new ArrayList<>(conditionNodesCount);
            String classPath;
            for( iteration=0;iteration<conditionNodesCount;iteration++ )
            {
                // Reset for each condition, so enabled starts true and component starts absent
                // unless that condition sets them.
                enabled = true;
                component = null;
                conditionNode = conditionNodes.item( iteration );
                if( conditionNode.getNodeType()==Node.ELEMENT_NODE && conditionNode.hasChildNodes() )
                {
                    condParameterNodes = conditionNode.getChildNodes();
                    for( int i = 0; i < condParameterNodes.getLength(); i++ )
                    {
                        condParameterNode = condParameterNodes.item(i);
                        if( condParameterNode.getNodeType()==Node.ELEMENT_NODE && condParameterNode.hasChildNodes() )
                        {
                            name = condParameterNode.getNodeName().toLowerCase( );
                            value = condParameterNode.getFirstChild( ).getNodeValue( );
                            
                            if( name.equals("enabled") )
                            {
                                enabled = Util.booleanFromString( value, true );
                            }
                            else if( name.equals("component") )
                            {
                                component = value;                                
                            }                           
                        }
                    }

                    // Verify that we have enough input to proceed
                    if( enabled && !TextUtils.isEmpty( component ) )
                    {
                        try
                        {
                            classPath = component;
                            
                            // component must be a fully qualified class name, loaded through the
                            // class loader that loaded Engine. The class needs an accessible
                            // no-argument constructor and must implement IConnectionCondition.
                            Class<?> connCondClass =
                                Engine.class.getClassLoader( ).loadClass( classPath );
                            IConnectionCondition connectionCondition = 
                                (IConnectionCondition) connCondClass.newInstance( );
                            validConditions.add( connectionCondition );
                            
                            validConditionCount++;
                            
                        } catch(Exception e) {
                            // Any failure here, such as an unknown class, a missing constructor or
                            // a ClassCastException, only prints the stack trace and skips that one
                            // condition.
                            e.printStackTrace( );
                        }
                    }
                }
            }

            // validConditionCount always equals the list size, so the array is filled exactly.
            if( validConditionCount > 0 && !validConditions.isEmpty( ) )
            {
                conditions = new IConnectionCondition[validConditionCount];
                validConditions.toArray( conditions );
            }
        }

        return conditions;
    }
    /**
     * Reads each deviceinfonode child, skipping nodes without a path. The attributes bit mask
     * decides whether the path goes into the log tree, the session tree, both or neither.
     * Attributes are read with 0 as the default, which selects neither.
     */
    private void parseDeviceLogging( Node item )
    {
        NodeList props = item.getChildNodes();
        for( int i=0; i < props.getLength(); i++ )
        {
            Node n = props.item(i);
            if( n.getNodeType()==Node.ELEMENT_NODE && n.hasChildNodes() )
            {
                String name = n.getNodeName().toLowerCase();
                Element e = (Element)n;
                if( name.equals("deviceinfonode") )
                {
                    String path = Xml.stringFromChildElement("path", e);
                    if( path!=null )
                    {
                        int attr = Xml.intFromChildElement("attributes",e,0);
                        // bit 2: logging entry
                        if( (attr&DeviceInfoTree.DEVINFO_ATTR_ISACTIVE)>0 )
                        {
                            // The log entry carries the name and the sampling and delivery
                            // frequencies, each frequency read with 0 as the default.
                            LogEntryInfo lei = new LogEntryInfo();
                            lei.attributes = attr;
                            lei.name = Xml.stringFromChildElement("name", e);
                            lei.sampleFreq = Xml.intFromChildElement("samplingfrequency", e, 0);
                            lei.deliveryFreq = Xml.intFromChildElement("deliveryfrequency", e, 0);
                            devInfoLog.build(path, lei);
                        }
                        // bit 1: session entry
                        if( (attr&DeviceInfoTree.DEVINFO_ATTR_INCLUDEONSESSION)>0 )
                        {
                            devInfoSession.build(path);
                        }                            
                    }
                }
            }
        }
    }
    
    /**
     * Collects appmetering values as (feature id, value) pairs and then packs them into the
     * features table. Other tags are ignored, and the table is replaced only when at least one
     * pair was collected.
     */
    private void parseFeatures( Node item )
    {
        String value;
        String name;
        ArrayList<Pair<Integer, Integer>> featureList;
        NodeList props = item.getChildNodes();
        
        if( props.getLength() > 0 )
        {
            featureList = new ArrayList<Pair<Integer, Integer>>(  );
            for( int i = 0; i < props.getLength(); i++ )
            {
                Node n = props.item(i);
                if( n.getNodeType()==Node.ELEMENT_NODE && n.hasChildNodes() )
                {
                    name = n.getNodeName().toLowerCase();
                    Element e = (Element)n;
                    if( name.equals("appmetering") )
                    {
                        // getTextContent also includes the text of nested elements, and a
                        // non-numeric value makes Integer.parseInt throw NumberFormatException.
                        value = e.getTextContent( );
                        if( !TextUtils.isEmpty( value ) )
                        {
                            featureList.add(
                                    new Pair<Integer, Integer>( FEATURE_APP_METERING, Integer.parseInt( value ) ));
                        }
                    }
                }
            }
            
            if( !featureList.isEmpty( ) )
            {
                features = new byte[featureList.size()][2];
                int iteration = 0;
                for( Pair<Integer, Integer> pair : featureList )
                {
                    // byteValue keeps only the low eight bits, so a value of 200 is stored as -56
                    // and 300 as 44.
                    features[iteration][0] = pair.first.byteValue();
                    features[iteration][1] = pair.second.byteValue();
                    iteration++;
                }
            }
        }
    }

    /**
     * Only elements named id- followed by at least one character become plugins. The name is
     * lower-cased and the prefix is stripped, so ID-Sync gives the id sync, while an element named
     * id- alone, or one without the prefix, yields null. The whole element is serialized as the
     * plugin's data, and its enabled and name children are read, with enabled starting true.
     */
    private PluginSettings parsePluginSettings( Node n )
    {
        PluginSettings ps = null;
        String value;
        String name;
        String id = n.getNodeName().toLowerCase();
        if( id.length()>3 && id.startsWith("id-") )
        {
            id = id.substring(3);
            String data = Xml.elementToString((Element) n);
            boolean enabled = true;
            String pluginName = null;    
            NodeList props = n.getChildNodes();   
            for( int i=0; i < props.getLength(); i++ )
            {
                Node item = props.item(i);
                if( item.getNodeType()==Node.ELEMENT_NODE && item.hasChildNodes() )
                {
                    name = item.getNodeName().toLowerCase();
                    value = item.getFirstChild().getNodeValue();
                    if( name.equals("enabled") )
                    {
                        enabled = Util.booleanFromString(value, enabled);
                    }
                    else if( name.equals("name") )
                    {
                        // A missing name child leaves pluginName null.
                        pluginName = value.trim();
                    }
                }
            }              
            ps = new PluginSettings(id,pluginName,data,enabled);            
        }
        return ps;
    }
    
    /**
     * Matches case-insensitively: for example, Weekend gives OCCURANCE_WEEKEND, and any
     * unrecognized word gives OCCURANCE_REPEAT.
     */
    private int occuranceFromString( String s )
    {
        int occ = ConnectionPlan.OCCURANCE_REPEAT;
        s = s.toLowerCase();
        if( s.equals("once") )
            occ = ConnectionPlan.OCCURANCE_ONCE;
        else if( s.equals("weekday") )
            occ = ConnectionPlan.OCCURANCE_WEEKDAY;
        else if( s.equals("weekend") )
            occ = ConnectionPlan.OCCURANCE_WEEKEND;
        return occ;
    }
    
    /**
     * Roaming is refused only when a roaming plan was configured, is selectable and is disabled. A
     * missing plans array or an empty roaming slot allows roaming.
     */
    public boolean isRoamingAllowed()
    {
        if( plans!=null && plans[ConnectionPlan.ROAMING_PLAN]!=null )
        {
            if( plans[ConnectionPlan.ROAMING_PLAN].selectable )
            {
                return plans[ConnectionPlan.ROAMING_PLAN].enabled;
            }
        }
        return true;
    }

    /**
     * A linear search that returns the stored byte of the first row whose id matches, widened to
     * int. It returns -1 when there is no table or no matching row, so a stored value of -1 cannot
     * be told apart from an absent feature.
     */
    public final int GetFeature( int feature )
    {
        int value = -1;
        if( features != null )
        {
            for( int i = 0; i < features.length; i++ )
            {
                if( features[i][0] == feature )
                {
                    value = features[i][1];
                    break;
                }
            }
        }
        return value;
    }
    
    /**
     * Merges sourceNodes into destinationNodes through Xml.mergeXmlNodes and customizes two
     * decisions through the listener. Any exception from the merge is rethrown wrapped in
     * RevivalException.
     */
    public static void mergeSettings( Node destinationNodes, Node sourceNodes )
        throws RevivalException
    {   
        try
        {
            Xml.mergeXmlNodes(destinationNodes, sourceNodes, 
                    new Xml.OnXmlNodeMergeListener( )
                    {
                        @Override
                        public boolean onTextNodeCreate( Node textNode, String textValue )
                        {
                            // Returning false declines creating the text node; every other name,
                            // and key or uri with text, returns true.
                            boolean textNodeCreated = true;
                            String textNodeName = textNode.getNodeName();
                            // Don't create node for key and uri fields if no text is supplied
                            if( textValue.length( ) == 0 &&
                                    (textNodeName.equals( "key" ) || 
                                            textNodeName.equals( "uri" ) ) )
                            {
                                textNodeCreated = false;
                            }
                            return textNodeCreated;
                        }
    
                        @Override
                        public boolean onDestinationNodeExists( Node destinationNode, String nodeName )
                        {
                            // An existing devicelogging node in the destination is detached from
                            // its parent before true is returned. An existing deviceinfonode is
                            // left attached and also returns true, and every other name returns
                            // false.
                            boolean replacedIfExists = false;
                            if( nodeName.equals( "devicelogging" ) )
                            {
                                Node parentNode = destinationNode.getParentNode( );
                                if( parentNode != null )
                                {
                                    parentNode.removeChild( destinationNode );
                                }
                                replacedIfExists = true;
                            }
                            else if( nodeName.equals( "deviceinfonode" ) )
                            {
                                replacedIfExists = true;
                            }
                            return replacedIfExists;
                        }
                    } );
        }catch(Exception e){
            throw new RevivalException(e);
        }
    }
}

/*
 * Parses an XML package description into header fields and a typed platform package. The init
 * block reads the stream once. It fills a private PackageInfo from tags found after the first
 * "package" start tag. On reaching "platformpackages", it gets a typed PlatformPackage through
 * emitTypedPackage and walks that element's subtree, binding text to annotated properties with
 * mapValueToInstance or routing it into a NestedObject until that object's closing tag commits it.
 * Header tags must come before "platformpackages", because the package type has to be known by
 * then.
 */
package se.selmerex.revival.plugin.deployment.platformpackage

import android.util.Base64
import android.util.Xml

import java.io.InputStream
import java.util.ArrayList
import java.util.Date
import java.util.Locale

import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KTypeProjection
import kotlin.reflect.full.createType
import kotlin.reflect.full.memberProperties

import org.xmlpull.v1.XmlPullParser

import se.selmerex.revival.RevivalException
import se.selmerex.util.Util

/**
 * All parsing happens during construction. Any failure reaches the caller as a RevivalException,
 * and the input stream is closed whether parsing succeeds or fails.
 */
internal class IntermediatePackage(
    data  : InputStream,
    dataFormat  : PackageDataFormat
)
{
    /**
     * These defaults stand when a tag is absent: an Unknown packageType makes emitTypedPackage
     * throw, and overwrite stays true.
     */
    private data class PackageInfo(
        var packageType : PackageType       = PackageType.Unknown,
        var id          : String            = "",
        var domain      : String            = "",
        var name        : String            = "",
        var description : String            = "",
        var overwrite   : Boolean           = true,
        var onError     : ErrorAction       = ErrorAction.Default
    )

    private val packageInfo = PackageInfo()
    val id              : String
        get     ()          { return packageInfo.id }

    val packageType     : PackageType
        get             () { return packageInfo.packageType }


    companion object
    {
        // This generic helper lets callers set a property after casting it to KMutableProperty1<T,
        // Any?>. The value's type is not checked here.
        private fun <RT,VT> bindProperty(instance:RT, property:KMutableProperty1<RT, VT>, value:VT) {  property.set(instance, value) }

        // These are compared with each property's declared return type by KType equality, which is
        // exact: a property declared as List<String> would not match the ArrayList<String> entry.
        private val intType             = Int::class.createType()
        private val stringType          = String::class.createType()
        private val dateType            = Date::class.createType()
        private val boolType            = Boolean::class.createType()
        private var boolTypeNullable    = Boolean::class.createType(nullable = true)
        private val stringArrayType     = ArrayList::class.createType(listOf(KTypeProjection.invariant(String::class.createType())))
        private val byteArrayType       = ByteArray::class.createType()

        // Finds a mutable property of instance whose PackageMember name equals name, converts
        // value to that property's type and sets it. Returns true when it handled the name and
        // false otherwise.
        @OptIn(ExperimentalStdlibApi::class)
        fun <T : Any> mapValueToInstance(
            name     : String,
            value    : String,
            instance : T,
            onNestedObject: (NestedObject<*>) -> Unit
        ) : Boolean
        {
            val classDescriptor = instance::class
            for(prop in classDescriptor.memberProperties)
            {
                if(prop is KMutableProperty1<*, *> == false)
                    continue;

                // A property without PackageMember gets the empty name, so it can only match an
                // empty element name.
                val packageMember = prop.annotations.firstOrNull { it is PackageMember  } as PackageMember?
                val propertyName = packageMember?.name ?: ""

                if(propertyName != name)
                    continue

                val memberClass = packageMember!!.memberClass

                // A memberClass of Any means the conversion is chosen from the property's declared
                // return type.
                if(memberClass == Any::class)
                {
                    when(prop.returnType)
                    {
                        stringType -> {
                            val mutProp = prop as KMutableProperty1<T, Any?>
                            bindProperty(instance, mutProp, value)
                            return true
                        }
                        intType -> {
                            val mutProp = prop as KMutableProperty1<T, Any?>
                            // Non-numeric text such as "abc" is stored as -1 instead of failing.
                            bindProperty(instance, mutProp, value.toIntOrNull() ?: -1)
                            return true
                        }
                        boolType -> {
                            val mutProp = prop as KMutableProperty1<T, Any?>
                            // toBoolean gives true only for "true" in any letter case, so "yes" or
                            // "1" give false.
                            bindProperty(instance, mutProp, value.toBoolean())
                            return true
                        }
                        boolTypeNullable -> {
                            val mutProp = prop as KMutableProperty1<T, Any?>
                            // An empty text gives null, so a missing value stays distinct from
                            // "false".
                            bindProperty(instance, mutProp, if(value.isEmpty()) null else value.toBoolean())
                            return true
                        }
                        dateType -> {
                            val mutProp = prop as KMutableProperty1<T, Any?>
                            bindProperty(instance, mutProp, Util.ISO8601StringToDate(value))
                            return true
                        }
                        byteArrayType -> {
                            val mutProp = prop as KMutableProperty1<T, Any?>
                            bindProperty(instance, mutProp, Base64.decode(value, Base64.DEFAULT))
                            return true
                        }
                        // Binds a fresh empty list, then reports it through onNestedObject as a
                        // NestedStringArray. parsePlatformPackages then sends the following child
                        // elements into that list.
                        stringArrayType -> {
                            val propValue = arrayListOf<String>()
                            bindProperty(instance, prop as KMutableProperty1<T, Any?>, propValue)
                            onNestedObject(NestedStringArray(name, propValue))
                            return true
                        }
                        else -> {
                            println("Unsupported property data type: ${prop.returnType}")
                            // Returning false lets parsePlatformPackages try resolveNestedObject
                            // for this name.
                            return false;
                        }
                    }
                }
                else if(memberClass.java.isEnum)
                {
                    // Enum matching here is exact and case-sensitive, unlike expectEnum. With no
                    // match, the loop moves on to other properties and can end by returning false.
                    val enumValues = memberClass.java.enumConstants!!.map { it as Enum<*> }
                    val hasMatch = enumValues.any{ it.name == value }
                    if(hasMatch)
                    {
                        try
                        {
                            val valueEnum = enumValues.first { it.name == value }
                            val mutProp = prop as KMutableProperty1<T, Any?>
                            bindProperty(instance, mutProp, valueEnum)
                        }
                        catch (ex:Exception)
                        {
                            // NOP
                        }
                        // Reports the name as handled even if setting the property threw.
                        return true
                    }
                }
            }

            return false;
        }

    }

    /**
     * Returns the typed package for the parsed type, and copies the current header fields onto it
     * on every call.
     */
    fun emitTypedPackage() : PlatformPackage
    {
        if(packageInfo.packageType == PackageType.Unknown)
            throw RevivalException("No accepted package type found")

        if(platformPackage == null)
        {
            // Created only on the first call; later calls reuse the cached instance.
            val packageClass = PackageFactory.instance.findPackageClass(packageInfo.packageType)
                ?: throw RevivalException("No typed packages found that matches type '${packageInfo.packageType}'")
            platformPackage = PackageFactory.instance.createPackageInstance(packageClass)
                ?: throw RevivalException("Failed to instantiate class '${packageClass.simpleName}'")
        }
        return platformPackage!!
            .also { it.id               = packageInfo.id
                     it.domain          = packageInfo.domain
                     it.name            = packageInfo.name
                     it.onError         = packageInfo.onError
                     it.description     = packageInfo.description
                     it.overwrite       = packageInfo.overwrite
        }
    }

    private var platformPackage : PlatformPackage? = null

    /**
     * Ignores each element's name and appends its text in document order. For example,
     * <item>a</item><item>b</item> yields [a, b].
     */
    private class NestedStringArray(
        propertyName:String,
        obj : ArrayList<String>
    ) : NestedObject<ArrayList<String>>(
        propertyName,
        obj
    )
    {
        override fun assign( name : String, value : String ) {
            obj.add(value)
        }
    }

    /**
     * Does nothing unless the parser is on a non-empty "platformpackages" start tag. Returns with
     * the parser on its closing tag or at the end of the document.
     */
    private fun parsePlatformPackages(
        xmlParser: XmlPullParser
    )
    {
        if(xmlParser.name != "platformpackages")
            return
        if(xmlParser.eventType != XmlPullParser.START_TAG)
            return
        if(xmlParser.isEmptyElementTag)
            return

        if(skipUntilChild(xmlParser) == XmlPullParser.END_DOCUMENT)
            return

        // Needs packageInfo.packageType to have been read already, or this throws.
        platformPackage = emitTypedPackage()

        var nested : NestedObject<*>? = null
        // Each child of "platformpackages" is treated as a group whose own children carry the
        // values.
        while(xmlParser.name != "platformpackages" && xmlParser.eventType != XmlPullParser.END_DOCUMENT)
        {
            val tag = xmlParser.name
            if(tag == null)
            {
                xmlParser.next()
                continue
            }

            // Moves into the group's first child element.
            if(skipUntilChild(xmlParser) == XmlPullParser.END_DOCUMENT)
                return

            // Processes events until the group's closing tag.
            while(xmlParser.name != tag && xmlParser.eventType != XmlPullParser.END_DOCUMENT)
            {
                if(xmlParser.eventType == XmlPullParser.START_TAG)
                {
                    val depth = xmlParser.depth

                    val subTag = xmlParser.name
                    // expectString moves the parser onto the element's text, or onto the next
                    // event.
                    val value = expectString(xmlParser).trim()
                    if (nested == null)
                    {
                        if(
                            mapValueToInstance(subTag, value, platformPackage!!) {
                                nested = it
                            } == false)
                        {
                            // Depth counts package as 1, platformpackages as 2 and the group as 3,
                            // so 4 is an element directly inside a group.
                            if( xmlParser.depth >= 4 ) // Direct member within platform package
                                nested = platformPackage!!.resolveNestedObject(subTag)
                        }
                    } else
                        nested?.assign(subTag, value)
                    // If expectString landed on a child's start tag because the element had no
                    // leading text, the parser is not advanced. That child is then handled on the
                    // next pass.
                    if(xmlParser.eventType == XmlPullParser.START_TAG && xmlParser.depth > depth)
                        continue
                }
                else if(xmlParser.eventType == XmlPullParser.END_TAG)
                {
                    // A nested object ends at the closing tag matching its propertyName. Clearing
                    // it sends later elements back to platformPackage.
                    if(nested != null && nested?.propertyName == xmlParser.name)
                    {
                        nested?.commit()
                        nested = null
                    }
                }

                xmlParser.next()
            }

            // Steps past the group's closing tag.
            xmlParser.next()
        }
    }

    /**
     * Does not move if the parser is already on the wanted start tag. Returns END_DOCUMENT when no
     * such tag follows.
     */
    private fun skipUntil(parser: XmlPullParser, tagName:String) : Int
    {
        while (parser.eventType != XmlPullParser.START_TAG || parser.name != tagName)
            if (parser.next() == XmlPullParser.END_DOCUMENT)
                break
        return parser.eventType
    }

    /**
     * Advances to the next start tag deeper than the depth at the time of the call, or to
     * END_DOCUMENT.
     */
    private fun skipUntilChild(parser: XmlPullParser) : Int
    {
        val depth = parser.depth
        while (parser.eventType != XmlPullParser.START_TAG || parser.depth <= depth )
            if (parser.next() == XmlPullParser.END_DOCUMENT)
                break
        return parser.eventType
    }

    /**
     * Moves at most one event forward. From the start tag of <id>abc</id> it returns "abc" and
     * leaves the parser on the text. An empty element returns "" without moving, and so does an
     * element whose first content is a child tag.
     */
    private fun expectString( parser: XmlPullParser) : String
    {
        if(parser.eventType == XmlPullParser.START_TAG)
            if(parser.isEmptyElementTag)
                return ""
        if(parser.eventType != XmlPullParser.TEXT)
            parser.next()
        return if(parser.eventType == XmlPullParser.TEXT)
            parser.text
        else ""
    }

    /**
     * Only "true", in any letter case, gives true.
     */
    private fun expectBoolean( parser: XmlPullParser) : Boolean
    {
        return expectString(parser).toBoolean()
    }

    /**
     * Matching ignores case under the default locale. Unknown or empty text falls back to the
     * first declared constant.
     */
    private inline fun<reified T:Enum<T>> expectEnum( parser: XmlPullParser) : T
    {
        return expectString(parser).lowercase(Locale.getDefault())
            .let { targetName -> enumValues<T>().firstOrNull { it.name.lowercase(Locale.getDefault()) == targetName } }
            .let { it ?: enumValues<T>().first() }
    }

    init
    {
        when (dataFormat)
        {
            PackageDataFormat.Xml -> {
                try
                {
                    // With namespaces off, tag names are compared exactly as written, including
                    // any prefix.
                    val parser = Xml.newPullParser().apply {
                        setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                        setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false)
                        setInput(data, null)
                    }

                    // Everything before the first "package" start tag is ignored.
                    if(skipUntil(parser, "package") == XmlPullParser.START_TAG)
                    {
                        // Matches tag names at any depth. The "platformpackages" subtree is
                        // consumed inside parsePlatformPackages, so its inner tags never reach
                        // this switch.
                        var eventType = parser.eventType
                        do {
                            if (eventType == XmlPullParser.START_TAG)
                            {
                                when (parser.name)
                                {
                                    "onerror"               -> packageInfo.onError          = expectEnum<ErrorAction>(parser)
                                    "packagetype"           -> packageInfo.packageType      = expectEnum<PackageType>(parser)
                                    "overwrite"             -> packageInfo.overwrite        = expectBoolean(parser)
                                    "id"                    -> packageInfo.id               = expectString(parser)
                                    "domain"                -> packageInfo.domain           = expectString(parser)
                                    "name"                  -> packageInfo.name             = expectString(parser)
                                    "description"           -> packageInfo.description      = expectString(parser)
                                    "platformpackages"      -> parsePlatformPackages(parser)
                                }
                            }
                        } while ({ eventType = parser.next(); eventType }() != XmlPullParser.END_DOCUMENT)
                    }
                }
                catch (ex:Exception)
                {
                    // Wraps every parse or conversion error, including those from the factory and
                    // from reflection.
                    throw RevivalException(ex)
                }
                finally
                {
                    // Closes the stream after both success and failure.
                    data.close()
                }
            }
            else -> throw RevivalException("Package data format '$dataFormat' not supported" )
        }
    }
}

/*
 * Leaf node that holds one string value and writes it out as a single XML element. touched records
 * that a value was set since the last clear; on a template leaf, setting a value again while
 * touched appends a new log-entry sibling instead of overwriting, so that repeated samples are
 * kept. The numeric and boolean setters all convert to a string and go through the String setter.
 * reset clears the value and the rendered flag, so the next set writes into this leaf again.
 */
package se.selmerex.revival.deviceinfo;

import se.selmerex.util.Xml;

public class DeviceInfoLeaf extends DeviceInfoNode
{

	/**
	 * Defaults to true; when false, toXml writes the value without entity conversion, so it must
	 * already be valid XML text.
	 */
	private boolean convertEntities;
	private boolean touched;
	private String value;


	public DeviceInfoLeaf(String name)
	{
		super(name, DIN_FLAG_NONE);

		value = "";
		convertEntities = true;
		touched = false;
	}


	public DeviceInfoLeaf(String name, String value)
	{
		this(name);
		setValue(value);
	}


	/**
	 * A touched template appends a sibling marked DIN_FLAG_LOGENTRY, and does so only when
	 * queryRender allows it; otherwise the value is replaced, with null stored as "", and the leaf
	 * is marked logged and touched.
	 */
	public void setValue(String value)
	{
		if (isTemplate() && isTouched())
		{
			if (queryRender())
			{
				DeviceInfoLeaf child = new DeviceInfoLeaf(name);
				appendSibling(child);
				child.modifyFlags(DIN_FLAG_LOGENTRY, true);
				child.setValue(value);
			}
		}
		else
		{
			clearValue();
			if (value != null)
				this.value = value;
			setLogged();
			touched = true;
		}
	}


	public void setValue(CharSequence value)
	{
		// A null CharSequence is ignored completely, unlike a null String, which still clears the
		// leaf and marks it touched.
		if (value != null)
			setValue(value.toString());
	}


	public void setValue(int value)
	{
		setValue(String.valueOf(value));
	}


	public void setValue(short value)
	{
		setValue(String.valueOf(value));
	}


	public void setValue(long value)
	{
		setValue(String.valueOf(value));
	}


	public void setValue(boolean value)
	{
		setValue(String.valueOf(value).toLowerCase());
	}


	public String getValue()
	{
		// Never returns null, so callers and toXml always get at least "".
		return (value != null) ? value : "";
	}


	public void clearValue()
	{
		value = "";
		touched = false;
	}


	public boolean isTouched()
	{
		return touched;
	}


	public void setConvertEntities(boolean convertEntities)
	{
		this.convertEntities = convertEntities;
	}


	public boolean getConvertEntities()
	{
		return convertEntities;
	}


	@Override
	public String toXml(long baseTime)
	{
		String attrib = null;
		StringBuilder sb = new StringBuilder();
		// Log entries carry an attribute built from baseTime.
		if (isLogEntry())
			attrib = buildLogEntryXmlAttribute(baseTime);
		sb.append(Xml.openXmlNode(name, attrib, false));
		if (convertEntities)
		    sb.append(Xml.convertXmlEntities(getValue()));
		else
			sb.append(getValue());
		sb.append(Xml.closeXmlNode(name));
		return sb.toString();
	}


	@Override
	public int getSize(boolean rootNode)
	{
		// Adds the value's length in characters to the size computed by the parent class.
		int size = super.getSize(rootNode);
		size += value.length();
		return size;
	}


	@Override
	public void reset()
	{
		super.reset();
		// Clearing the value also clears touched, so the next setValue overwrites this leaf
		// instead of appending a log-entry sibling.
		modifyFlags(DIN_FLAG_RENDERED, false);
		clearValue();
	}


	/**
	 * Logging start and end are forwarded to the parent; the cast requires the parent to be a
	 * DeviceInfoNode.
	 */
	@Override
	public void onLoggingBegin()
	{
		((DeviceInfoNode)parentNode).onLoggingBegin();
	}


	@Override
	public void onLoggingEnd()
	{
		((DeviceInfoNode)parentNode).onLoggingEnd();
	}


}

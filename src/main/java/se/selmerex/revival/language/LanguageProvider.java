package se.selmerex.revival.language;

/**
 * Language provider used to decouple the Revival library with the language used. 
 */
public interface LanguageProvider {
	/**
	 * Field type name
	 */
	public final int FIELD_TYPE_NAME = 1;
	/**
	 * Field type description
	 */
	public final int FIELD_TYPE_DESCRIPTION = 2;
	
	/**
	 * Resolves the string of a field type by using the resource id from a string table
	 * 
	 * @param fieldType	Field type
	 * @param id		Resource id
	 * 
	 * @return String associated with the id, or null if no string was found
	 */
	public String getString(int fieldType, int id);	
}

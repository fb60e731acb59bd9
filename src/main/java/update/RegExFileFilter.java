package update;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter whose accept test always uses a fixed WV08 zip pattern; the registered
 * expressions only feed the description.
 */
public class RegExFileFilter extends FileFilter {
    
    // Registered filename regular expressions, listed in the description.
    private Hashtable<String, RegExFileFilter> filters = null;
    
    
    private String description = null;
    
    /**
     * Full description. This will be dynamically constructed to 
     * include an optional description of the filter and the registered
     * expressions: [file description] ([expression], ...)
     */
    private String         fullDescription = null;
    
    /**
     * Store on or off, to include the expressions in the description
     * of the filter.
     */
    private boolean        useExtensionsInDescription = true;
    private Pattern        updateFileRegex;
    
    /**
     * Creates a file filter that accepts directories and WV08XXXX.zip files.
     */
    public RegExFileFilter() {
        // default filename filter for snagging all WV08XXXX.zip files
        updateFileRegex = Pattern.compile("WV08[0-9a-zA-Z]{4}\\.[zZ][iI][pP]");
        // Creating the table here means every constructor chain starts with an empty table,
        // because each one calls this constructor.
        filters = new Hashtable<String, RegExFileFilter>();
    }

    /**
     * Creates a file filter with the given expression added to its description.
     */
    public RegExFileFilter( String extension ) {
        this(extension,null);
    }
        
    public RegExFileFilter( String extension, String description ) {
        this();
        // A null expression is skipped here, because Hashtable rejects null keys.
        if(extension!=null) addFilenameRegExp(extension);
        if(description!=null) setDescription(description);
    }
    
    /**
     * Creates a file filter from the given string array.
     */
    public RegExFileFilter( String[] filters ) {
        this(filters, null);
    }

    /**
     * Creates a file filter from the given string array and description.
     */
    public RegExFileFilter( String[] filters, String description ) {
        this();
        // Unlike the single-expression constructor, a null array or a null element throws
        // NullPointerException.
        for( int i = 0; i < filters.length; i++ ) {
            addFilenameRegExp(filters[i]);
        }
        if(description!=null) setDescription(description);
    }
    
    /**
     * Return true if this file should be shown in the directory pane:
     * directories and names containing a WV08XXXX.zip match.
     */
    @Override
    public boolean accept( File f ) {
        if( f != null ) {
            
            if( f.isDirectory() ) {
                return true;
            }
            Matcher   match;
            match = updateFileRegex.matcher(f.getName());  
            // find() matches anywhere in the name, so "old_WV08AB12.zip.bak" is also accepted; the
            // registered expressions are not consulted.
            if (match.find())
                return true;
        }
        return false;
    }

    /**
     * Adds a filename regular expression to the list shown in the description.
     */
    public void addFilenameRegExp( String regexp) {

        if(filters == null) {
            filters = new Hashtable<String, RegExFileFilter>( 5 );
        }
        // The expression is the key, so adding the same one twice keeps a single entry.
        filters.put(regexp, this);
        // Clearing the cached text forces getDescription to rebuild it with the new expression.
        fullDescription = null;
    }
    
    
    // Returns the human readable description of this filter.
    @Override
    public String getDescription() {
        if(fullDescription == null) {
            if(description == null || isExtensionListInDescription()) {
                fullDescription = description==null ? "(" : description + " (";
                // build the description from the expression list
                Enumeration<String> extensions = filters.keys();
                if(extensions.hasMoreElements()) {
                    fullDescription += extensions.nextElement();
                    while (extensions.hasMoreElements()) {
                        fullDescription += ", " + extensions.nextElement();
                    }
                }
                fullDescription += ")";
            } else {
                // This branch is reached only when a description is set and the expression list is
                // switched off.
                fullDescription = description;
            }
        }
        return fullDescription;
    }

    // Sets the human readable description of this filter. For
    // example: filter.setDescription( "Gif and JPG Images");
    public void setDescription( String description ) {
        this.description = description;
        fullDescription = null;
    }

    
    
    /**
     * Determines whether the expression list should
     * show up in the human readable description.
     *
     * Only relevent if a description was provided in the constructor
     * or using setDescription();
     */
    public void setExtensionListInDescription( boolean b ) {
        useExtensionsInDescription = b;
        fullDescription = null;
    }

    /**
     * Returns whether the expression list should
     * show up in the human readable description.
     *
     * Only relevent if a description was provided in the constructor
     * or using setDescription();
     */
    public boolean isExtensionListInDescription() {
        return useExtensionsInDescription;
    }
}

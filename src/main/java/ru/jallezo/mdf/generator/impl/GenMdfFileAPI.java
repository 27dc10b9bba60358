/*
 * Writes, for a class that is a MofFile, a static list of its file extensions and a
 * mdfGetFileExtensions method returning that list; for any other class, generate writes nothing.
 * The extensions are gathered from the class and from its supertypes reached through MofFile
 * classes. The CommonState passed in is the writer state the output goes to.
 */
package ru.jallezo.mdf.generator.impl;

import vellavex.utilities.collections.HashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.jmi.model.FileExtension;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofFile;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;

public class GenMdfFileAPI extends GenMMInterfaceWriter {

    private MofClass mofClass;

    public GenMdfFileAPI( CommonState state, MofClass mofClass ) {
        super(state);
        this.mofClass = mofClass;
    }

    public void generate() {
        if (mofClass instanceof MofFile) {
            generateFileExtensions();
        }        
    }

    private void generateFileExtensions() {
        List l = collectFileExtensions();
        // Arrays.asList gives a fixed-size list, shared by every instance of the generated class
        // through the static field.
        line( "private final static " + List.class.getCanonicalName() + "<" + MDFFile.MDFFileExtension.class.getCanonicalName() + "> _fileExtensions = " + Arrays.class.getCanonicalName() + ".asList(" );
        indent();
        for( int i = 0; i < l.size(); i++ ) {
            String ext = ((FileExtension)l.get( i )).getExtension();
            // A missing extension is written as "*" and a missing MIME type as
            // "undefined/undefined".
            if( ext == null ) {
                ext = "*";
            }
            String mime = ((FileExtension)l.get( i )).getMimeType();
            if( mime == null ) {
                mime = "undefined/undefined";
            }
            // A comma follows every entry except the last, so the asList call stays well formed.
            line( "new " + MDFFile.MDFFileExtension.class.getCanonicalName()+"(\"" + ext + "\", \"" + mime + "\")"+(i < l.size()-1?",":""));
        }
        unindent();
        line( ");" );
        
        line( "public List<MDFFileExtension> mdfGetFileExtensions()" );
        sblock();
        line( "return _fileExtensions;" );
        eblock();
    }

    /**
     * Worklist walk: fileSupers records the classes already visited, so in a diamond hierarchy
     * each class contributes its extensions once. Supertypes are only followed from MofFile
     * classes, so a non-file class ends the walk along its path. Result order follows set
     * iteration, and equal extensions declared by different classes are all kept.
     */
    private List<FileExtension>  collectFileExtensions() {
        List<FileExtension> res = new ArrayList<FileExtension>();
        Set<MofClass> fileSupers = new HashSet(); 
        Set<MofClass> assocSupers = new HashSet(); 
        assocSupers.add(mofClass);
        while (assocSupers.size() > 0) {
            MofClass curClass = assocSupers.iterator().next();
            assocSupers.remove( curClass );
            // add returns false for a class seen before, which skips it and keeps cycles from
            // looping.
            if (!fileSupers.add( curClass )) {
                continue;
            }
            if (curClass instanceof MofFile) {
                res.addAll( ((MofFile)curClass).getFileExtensions() );
                assocSupers.addAll( curClass.getSupertypes() );
            }
        }
        return res;
    }

}

/*
 * Collects model objects of a target class that lie inside loaded instances of one or more
 * container classes, optionally passing each through a filter extension. All constructors end in
 * the one that stores the package, container types, target type and filter. getAllInstances walks
 * the container types, then their loaded instances, then the target objects found in each.
 */
package almeRel;

import vellavex.mdf.util.filter.IFilterExtension;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Finds instances of a target class inside instances of another class
 */
public class InstanceFinder {
    private MDFOutermostPackage _outermostPackage = null;
    
    private Collection<Class<? extends RefClass>> instanceTypes;
    protected Class<? extends RefClass> targetType;
    private IFilterExtension filterExtension = null;

    public InstanceFinder(MDFOutermostPackage mdfop, Class<? extends RefClass> instanceType,
                          Class<? extends RefClass> targetType) {
        this(mdfop, instanceType, targetType, null);
    }

    public InstanceFinder(MDFOutermostPackage mdfop, Class<? extends RefClass> instanceType,
                          Class<? extends RefClass> targetType, IFilterExtension filterExtension) {
        this(mdfop, singletonList(instanceType), targetType, filterExtension);
    }

    public InstanceFinder(MDFOutermostPackage mdfop, Collection<Class<? extends RefClass>> instanceTypes,
                          Class<? extends RefClass> targetType, IFilterExtension filterExtension) {
        this._outermostPackage = mdfop;
        this.instanceTypes = instanceTypes;
        this.targetType = targetType;
        this.filterExtension = filterExtension;
    }
    
    /**
     * Wraps one container type in a mutable one-element list, so the single-type constructors
     * share the collection-based path.
     */
    private static Collection<Class<? extends RefClass>> singletonList(Class<? extends RefClass> type) {
        Collection<Class<? extends RefClass>> collection = new ArrayList<Class<? extends RefClass>>();
        collection.add(type);
        return collection;
    }

    /**
     * Results come in container-type, then instance, then lookup order with no de-duplication, so
     * an object found under two containers appears twice. An empty instanceTypes gives an empty
     * list.
     */
    public List<MDFObject> getAllInstances() {
        List<MDFObject> result = new ArrayList<MDFObject>();
        for(Class<? extends RefClass> type : instanceTypes) {
            for(RefObject instance : MDFObjectUtil.getAllLoadedOfTypeSafe(_outermostPackage, type)) {
                Collection<RefObject> objects = MDFObjectUtil.getAllLoadedOfType(_outermostPackage, targetType, instance);
                for(RefObject refobject : objects) {
                    MDFObject object = (MDFObject)refobject;
                    
                    // The filter's return value only decides inclusion; the original object, not
                    // the returned one, is added.
                    if(applyFilter(object) == null) {
                        continue;
                    }
                    else {
                        result.add(object);
                    }
                }
            }
        }
        
        return result;
    }

    private MDFObject applyFilter(MDFObject object) {
        // Without a filter every object passes; with one, a null result drops the object. The
        // second filter argument is always null.
        if( filterExtension == null) return object;
        else return (MDFObject) filterExtension.filter(object, null);
    }
}

/*
 * Resolves replacement classes by name: given a class or an Intent, it looks for the class of the
 * same name under the package names from BaseApplication.getOverridablePackageNames() or under the
 * app's own package. getIntent checks candidates with the package manager, while getFragmentClass
 * and getObjectOverriddenClass probe them with Class.forName. getFragment instantiates whatever
 * getFragmentClass picks. Fragment lookups are kept in a static map shared by all callers.
 */
package com.evvorix.stdlib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Will be used to create objects that can be replaced in sub packages.
 * When the fragment class is asked from the static factory, it will return the corresponding class from the subpackage.
 */
public class LinkingFactory {
	
	protected static String TAG = "LinkFactory";
    /**
     * Maps each requested fragment class to the class chosen for it; no shown code removes
     * entries, so a result is reused for the rest of the process.
     */
    private static final Map<Class<?>, Class<?>> msFragmentClassCache = new HashMap<>();

    /**
     * Only explicit intents whose target class lies in a sub-package are rewritten; null inputs,
     * implicit intents and other classes come back unchanged. Each package, with the app's own
     * package last, replaces the sub-package prefix, and a candidate is kept if an activity
     * resolves for it, so the last resolvable candidate wins. With sub-package "a.lib", class
     * "a.lib.Home" and app "a.app", it tries "a.lib.Home" and then "a.app.Home".
     */
    public static Intent getIntent(Context context, Intent intent) {
        if (context == null || intent == null) return intent;
        String[] subPackages = ((BaseApplication) context.getApplicationContext()).getOverridablePackageNames();
        String[] allPackages = new String[subPackages.length + 1];
        System.arraycopy(subPackages, 0, allPackages, 0, subPackages.length);
        allPackages[allPackages.length - 1] = context.getApplicationContext().getPackageName();
        ComponentName componentName = intent.getComponent();
        if (componentName == null)
            return intent;
        String packageName = componentName.getClassName();
        Intent resultIntent = null;
        String subPackage = null;
        // When several sub-packages match, the last one in the array is the prefix that gets
        // replaced.
        for (String str : subPackages) {
            if (packageName.contains(str + "."))
                subPackage = str;
        }
        if (subPackage == null)
            return intent;
        Intent subIntent = new Intent(intent);
        for (String str : allPackages) {
            String pack = packageName.replace(subPackage + ".", str + ".");
            subIntent.setComponent(new ComponentName(context.getPackageName(), pack));
            if (isIntentAvailable(context, subIntent)) {
                resultIntent = new Intent(subIntent);
            }
        }
        if (resultIntent != null)
            intent = resultIntent;
        return intent;
    }

    /**
     * Returns the class overriding the given fragment class from the sub packages, or the given class if none is found.
     * Results are cached.
     */
    public static Class<?> getFragmentClass(Context context, Class<?> clazz) {
    	
    	// A class missing from the cache is resolved once and stored, even when no replacement
    	// exists and the result is the class itself.
    	Class<?> retVal = msFragmentClassCache.get(clazz);
    	
    	if (retVal == null) {
    	
	    	retVal = clazz;
	    	
	    	String[] subPackages = ((BaseApplication) context.getApplicationContext()).getOverridablePackageNames();
	        String[] allPackages = new String[subPackages.length + 1];
	        System.arraycopy(subPackages, 0, allPackages, 0, subPackages.length);
	        allPackages[allPackages.length - 1] = context.getApplicationContext().getPackageName();
	    	
	    	String className = clazz.getName();
	    	String baseClassPackage = clazz.getPackage().getName();
	    	
	    	// Narrows the base package to the last listed package contained in the class's package
	    	// name, so only that prefix is swapped below.
	    	for (String str : allPackages) {
	    		if (baseClassPackage.contains(str)) baseClassPackage = str;
	    	}
	    	
	    	// Every candidate is tried and the last one that loads wins; a failed load keeps the
	    	// previous result, which starts as the given class.
	    	for (String str : allPackages) {
	    		
	    		String newClassName = className.replace(baseClassPackage, str);
	      		
				try {
					retVal = Class.forName(newClassName);
				}
				catch (ClassNotFoundException ex) {
					continue;
				}
	    	}
	    	
	    	msFragmentClassCache.put(clazz, retVal);
    	}
    	
        return retVal;
    }

    /**
     * Builds the fragment with its no-argument constructor; on an instantiation or access failure
     * the stack trace is printed and null is returned.
     */
    public static Fragment getFragment(Context context, Class<?> clazz) {
        Class<?> subClass = getFragmentClass(context, clazz);
        Fragment frag = null;
        try {
            frag = (Fragment) subClass.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return frag;
    }

    /**
     * Looks for a class of the same name under the app's own package and returns a new instance of
     * it built with its public no-argument constructor. The given object comes back if the name is
     * unchanged, if the class is missing, or if construction fails.
     */
    public static Object getDialog(Context context, Object object) {
        String className = object.getClass().getName();
        String[] subPackages = ((BaseApplication) context.getApplicationContext()).getOverridablePackageNames();
        String pack = context.getPackageName();
        String packageName = pack;
        for (int i = 0; i < subPackages.length; i++) {
            packageName = className.replace("com.evvorix.loyaltyapp", pack);
        }
        if (packageName.equals(className))
            return object;
        try {
            Class.forName(packageName);
            Log.d(TAG, "Got dialog from package");
        } catch (ClassNotFoundException e) {
            Log.d(TAG, "Got dialog from library");
            return object;
        }

        try {
            Constructor<?> constructor = Class.forName(packageName).getConstructor();
            return constructor.newInstance();

        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return object;

    }

    /**
     * True when at least one activity matches the intent under MATCH_DEFAULT_ONLY.
     */
    private static boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Replaces class by one of same name in one of the sub packages if found. If none is found the method just returns an instance of the given class,
     * or null if that cannot be created.
     * No validation of arguments is done.
     */
    public static Object getObjectOverriddenClass(Context context, Class<?> clazz) {

        Object retValue = null;
        String[] subPackages = ((BaseApplication) context.getApplicationContext()).getOverridablePackageNames();
        String className = clazz.getName();
        String baseClassPackage = clazz.getPackage().getName();

        for (String str : subPackages) {
            if (className.contains(str + ".")) baseClassPackage = str;
        }

        for (int i = subPackages.length - 1; i >= 0; i--) {
            String newClassName = className.replace(baseClassPackage, subPackages[i]);

            try {
                return Class.forName(newClassName).getConstructor().newInstance();
            } catch (Exception e) {
            }
        }

        try {
            return Class.forName(className).getConstructor().newInstance();
        } catch (Exception e) {
        }

        return retValue;
    }
}

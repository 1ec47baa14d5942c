/*
 * Builds a registry that maps each form element type name to constructors of the classes
 * registered under it, then makes elements from XML by trying those constructors in order.
 * initialize must run before createElement. It assembles a fresh registry and publishes it only
 * when complete, so a reflection failure leaves any earlier registry in place. createElement reads
 * the type and item attributes, then builds and loads a candidate. Where that candidate takes an
 * item, it is offered the block container's form item, and the next candidate is tried when the
 * item is refused.
 */
package com.renvaro.forms;

import android.content.Context;

import com.renvaro.forms.elementtypes.ElementTypes;
import com.renvaro.forms.formelements.FormElement;
import com.renvaro.forms.formelements.ItemElement;
import com.renvaro.forms.structure.Block;
import com.renvaro.selfservice.forms.annotations.ElementTypeEntry;
import com.renvaro.selfservice.forms.annotations.FormElementType;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The registry of form element types: each element class that ElementTypes names in the given
 * packages, under the type name its @FormElementType carries. Blocks build their elements
 * through it.
 */
public final class FormsInitializer {

    /**
     * Volatile, so a registry published by initialize is seen by createElement on other threads
     * without locking.
     */
    private static volatile FormsInitializer instance;

    /**
     * Registration order is kept within each list, and createElement tries the candidates in that
     * order.
     */
    private final Map<String, List<Constructor<? extends FormElement>>> types = new HashMap<>();

    /**
     * Null until initialize has run.
     */
    public static FormsInitializer getInstance() {
        return instance;
    }

    public static synchronized void initialize(Context context, List<String> packages) {
        FormsInitializer initializer = new FormsInitializer();
        for (ElementTypeEntry entry : ElementTypes.getElementTypes()) {
            String className = entry.getClassName();
            // Keeps only classes whose package, the text before the last dot, is in the list; for
            // a.b.C that is a.b.
            if (!packages.contains(className.substring(0, className.lastIndexOf('.')))) {
                continue;
            }
            try {
                // Loads and initialises the class through the context's loader; asSubclass throws
                // ClassCastException, which is not caught below, when the class is not a
                // FormElement.
                Class<? extends FormElement> type = Class.forName(className, true, context.getClassLoader()).asSubclass(FormElement.class);
                FormElementType annotation = type.getAnnotation(FormElementType.class);
                // The annotation's name takes precedence over the entry's type name.
                String typeName = annotation == null ? entry.getTypeName() : annotation.name();
                List<Constructor<? extends FormElement>> candidates = initializer.types.get(typeName);
                if (candidates == null) {
                    candidates = new ArrayList<>();
                    initializer.types.put(typeName, candidates);
                }
                // Each class needs a public constructor taking a Block; without one,
                // getConstructor throws and the whole registration fails.
                candidates.add(type.getConstructor(Block.class));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("The element class " + className + " can't be registered", e);
            }
        }
        // Published only after every entry has been registered, so readers never see a half-filled
        // map.
        instance = initializer;
    }

    /**
     * Builds the element that an Element of the block's XML describes. Where several classes
     * share the type name, the first that accepts the element's item is taken.
     */
    public static FormElement createElement(Block block, Element xml) {
        if (instance == null) {
            throw new IllegalStateException("The form element types are not registered");
        }
        String type = xml.getAttribute("type");
        List<Constructor<? extends FormElement>> candidates = instance.types.get(type);
        if (candidates == null) {
            throw new IllegalArgumentException("Unknown form element type " + type);
        }
        // DOM getAttribute returns an empty string, not null, for a missing attribute, so empty
        // here means no item.
        String itemName = xml.getAttribute("item");
        for (Constructor<? extends FormElement> constructor : candidates) {
            FormElement element;
            try {
                element = constructor.newInstance(block);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("The " + type + " element can't be built", e);
            }
            // Each candidate that is tried is built and loaded anew, before the item check.
            element.load(xml);
            // The first candidate is returned outright when there is no item or it cannot take
            // one; later candidates are then never tried.
            if (itemName.isEmpty() || !(element instanceof ItemElement)) {
                return element;
            }
            // A class refuses the item by throwing IllegalArgumentException from setItem.
            try {
                ((ItemElement) element).setItem(block.getContainer().getFormItem(itemName));
                return element;
            } catch (IllegalArgumentException notThisClass) {
                // the next class sharing the type name may take the item
            }
        }
        throw new IllegalArgumentException("No " + type + " element takes the item " + itemName);
    }
}

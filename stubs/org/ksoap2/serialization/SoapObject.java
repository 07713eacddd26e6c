// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapObject: an element with named child
// properties. As in ksoap2, an element without children prints as "<type>{}", so an empty or
// untyped leaf reads back as "anyType{}".
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Properties can only be added as PropertyInfo objects; the library's SoapObject also has
 * addProperty(name, value) and attributes, which are left out here.
 */
public class SoapObject {
    protected String namespace;
    protected String name;
    protected List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() { return namespace; }
    public String getName() { return name; }

    public SoapObject addProperty(PropertyInfo propertyInfo) {
        properties.add(propertyInfo);
        return this;
    }

    public Object getProperty(int index) {
        return properties.get(index).getValue();
    }

    public Object getProperty(String name) {
        for (PropertyInfo p : properties) {
            if (name.equals(p.getName())) {
                return p.getValue();
            }
        }
        throw new RuntimeException("illegal property: " + name);
    }

    public PropertyInfo getPropertyInfo(int index) {
        return properties.get(index);
    }

    public int getPropertyCount() {
        return properties.size();
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(name + "{");
        for (PropertyInfo p : properties) {
            buf.append(p.getName()).append("=").append(p.getValue()).append("; ");
        }
        buf.append("}");
        return buf.toString();
    }
}

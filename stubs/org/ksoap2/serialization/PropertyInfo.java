// Stand-in for ksoap2-android's org.ksoap2.serialization.PropertyInfo: one named child element of
// a SoapObject (its value is a String/number/boolean leaf, a nested SoapObject, or null).
package org.ksoap2.serialization;

public class PropertyInfo {
    private String name;
    private String namespace;
    private Object value;
    private Object type;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getNamespace() { return namespace; }
    public void setNamespace(String namespace) { this.namespace = namespace; }

    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }

    public Object getType() { return type; }
    public void setType(Object type) { this.type = type; }

    @Override
    public String toString() {
        return name + " : " + value;
    }
}

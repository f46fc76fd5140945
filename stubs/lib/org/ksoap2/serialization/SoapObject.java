// Stand-in of ksoap2's SoapObject: a named XML element of a SOAP body with its properties (texts or nested objects).
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    private final String namespace, name;
    /** Each entry: namespace (null: the parent's), name, value (String, SoapObject or any value written as text). */
    final List<Object[]> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(String name, Object value) {
        return addProperty(null, name, value);
    }

    public SoapObject addProperty(String namespace, String name, Object value) {
        properties.add(new Object[]{namespace, name, value});
        return this;
    }

    public SoapObject addSoapObject(SoapObject so) {
        return addProperty(so.namespace, so.name, so);
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public String getPropertyAsString(String name) {
        for (Object[] p : properties)
            if (name.equals(p[1])) return p[2] == null ? null : p[2].toString();
        throw new RuntimeException("illegal property: " + name);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (Object[] p : properties) sb.append(p[1]).append('=').append(p[2]).append("; ");
        return sb.append('}').toString();
    }
}

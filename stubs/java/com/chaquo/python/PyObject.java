// Stand-in for Chaquopy's PyObject: hands every call to the machine's python3 through Python.
// A module object carries its name; a call's result carries Python's str() of the returned value.
package com.chaquo.python;

public class PyObject {
    private final String module;
    private final String text;

    PyObject(String module, String text) {
        this.module = module;
        this.text = text;
    }

    /** Calls module.name(*args); args travel as JSON. A Python None comes back as null. */
    public PyObject callAttr(String name, Object... args) {
        String r = Python.call(module, name, args);
        return r == null ? null : new PyObject(null, r);
    }

    @Override
    public String toString() {
        return text != null ? text : "<module '" + module + "'>";
    }
}

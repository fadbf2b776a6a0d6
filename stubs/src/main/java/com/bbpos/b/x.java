// Stand-in for the card-reader wrapper SDK's converter (com.bbpos.b.x): turns the vendor listener's
// types (com.bbpos.bbdevice001) into the wrapper controller's own (com.bbpos.b.a), constant by
// constant name.
package com.bbpos.b;

import java.util.Hashtable;
import java.util.Map;

class x {
    private static <T extends Enum<T>> T to(Class<T> type, Enum<?> value) {
        return value == null ? null : Enum.valueOf(type, value.name());
    }

    static b a(com.bbpos.bbdevice001.ab data) {
        return new b();
    }

    static a.a_2 a(com.bbpos.bbdevice001.x.a value) {
        return to(a.a_2.class, value);
    }

    static a.c a(com.bbpos.bbdevice001.x.ab value) {
        return to(a.c.class, value);
    }

    static a.ak a(com.bbpos.bbdevice001.x.an value) {
        return to(a.ak.class, value);
    }

    static a.af a(com.bbpos.bbdevice001.x.i value) {
        return to(a.af.class, value);
    }

    static a.ag a(com.bbpos.bbdevice001.x.j value) {
        return to(a.ag.class, value);
    }

    static a.y a(com.bbpos.bbdevice001.x.m value) {
        return to(a.y.class, value);
    }

    static a.l a(com.bbpos.bbdevice001.x.x_2 value) {
        return to(a.l.class, value);
    }

    static a.p a(com.bbpos.bbdevice001.x.y value) {
        return to(a.p.class, value);
    }

    static Hashtable<String, a.ag> a(Hashtable<String, com.bbpos.bbdevice001.x.j> data) {
        Hashtable<String, a.ag> ret = new Hashtable<String, a.ag>();
        for (Map.Entry<String, com.bbpos.bbdevice001.x.j> e : data.entrySet()) {
            ret.put(e.getKey(), a(e.getValue()));
        }
        return ret;
    }

    /**
     * Vendor result values inside the table become the controller's; other values pass as they are.
     */
    static Hashtable<String, Object> b(Hashtable<String, Object> data) {
        Hashtable<String, Object> ret = new Hashtable<String, Object>();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Object v = e.getValue();
            ret.put(e.getKey(), v instanceof com.bbpos.bbdevice001.x.j ? a((com.bbpos.bbdevice001.x.j) v) : v);
        }
        return ret;
    }
}

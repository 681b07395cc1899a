package app.util;

import java.util.LinkedHashMap;

/* Mapa que conserva el orden en que se insertan las llaves */
public class OrderedMap extends LinkedHashMap<Object, Object> {
}

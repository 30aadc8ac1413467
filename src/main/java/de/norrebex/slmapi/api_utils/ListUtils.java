package de.norrebex.slmapi.api_utils;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {

    /**
     * Splits list into consecutive batches of at most size items; the last batch holds the rest.
     * The batches are copies, so changing the list afterwards leaves them alone.
     */
    public static <T> List<List<T>> chopped(List<T> list, int size) {
        List<List<T>> parts = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            parts.add(new ArrayList<>(list.subList(i, Math.min(list.size(), i + size))));
        }
        return parts;
    }
}

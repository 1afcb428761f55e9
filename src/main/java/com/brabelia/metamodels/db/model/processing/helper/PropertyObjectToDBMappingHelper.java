/*
 * Builds the insert into a metaclass's detail table from a Properties object, where the key equal
 * to the metaclass gives the table and each "metaclass.attribute" key gives a column.
 * getAttributeNames fixes one sorted order of attributes, and getInsertStatement and
 * getParameterTypes both use it, so columns, placeholders and types line up. For example,
 * Table=DD_TABLE, Table.name=NME and Table.description=DSCRPTN give "INSERT INTO DD_TABLE (TXN_ID,
 * OBJ_ID, DSCRPTN, NME) VALUES (?, ?, ?, ?)".
 */
package com.brabelia.metamodels.db.model.processing.helper;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Reads the insert mapping from properties: "metaclass=table" and "metaclass.attribute=column".
 * Attribute values go in as VARCHAR parameters.
 */
public class PropertyObjectToDBMappingHelper implements ObjectToDBMappingHelper {

    private Properties mapping;

    public PropertyObjectToDBMappingHelper(Properties mapping) {
        this.mapping = mapping;
    }

    public String getTableName(String metaclass) {
        return mapping.getProperty(metaclass);
    }

    public String[] getAttributeNames(String metaclass) {
        // The dot is part of the prefix, so for metaclass "Table" a key "TableSpace.x" does not
        // match, while "Table.a.b" yields the attribute "a.b".
        String prefix = metaclass + '.';
        List names = new ArrayList();
        // Sorting the keys gives every call the same order; the iteration order of a Properties
        // object is not fixed, and the insert and the parameter types must agree on it.
        Iterator iter = new TreeSet(mapping.keySet()).iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            if (key.startsWith(prefix)) {
                names.add(key.substring(prefix.length()));
            }
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    public String getInsertStatement(String metaclass) {
        StringBuffer columns = new StringBuffer("TXN_ID, OBJ_ID"); //$NON-NLS-1$
        StringBuffer values = new StringBuffer("?, ?"); //$NON-NLS-1$
        String[] attributes = getAttributeNames(metaclass);
        for (int i = 0; i < attributes.length; i++) {
            // Each column name is looked up again from the full key, so the columns follow the
            // sorted attribute order, and a metaclass with no attribute keys gives just "(TXN_ID,
            // OBJ_ID) VALUES (?, ?)".
            columns.append(", ").append(mapping.getProperty(metaclass + '.' + attributes[i])); //$NON-NLS-1$
            values.append(", ?"); //$NON-NLS-1$
        }
        return "INSERT INTO " + getTableName(metaclass) + " (" + columns + ") VALUES (" + values + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    public int[] getParameterTypes(String metaclass) {
        // Two extra slots are for TXN_ID and OBJ_ID; with 2 attributes the result is [BIGINT,
        // VARCHAR, VARCHAR, VARCHAR], so OBJ_ID is bound as a string too.
        int[] types = new int[getAttributeNames(metaclass).length + 2];
        Arrays.fill(types, Types.VARCHAR);
        types[0] = Types.BIGINT;
        return types;
    }
}

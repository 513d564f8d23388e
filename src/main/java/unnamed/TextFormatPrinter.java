/*
 * Renders a message as indented text by reflection: printFields picks getters on the message's
 * class, uses matching set and has methods and value checks to decide which are fields and whether
 * to print them, and passes each value to printField. printField expands lists and maps and
 * recurses into nested messages, so the two methods call each other down the message tree.
 * Extensions and unknown fields print after the regular fields.
 */
package unnamed;

import com.google.android.gms.internal.clearcut.zzbb;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class TextFormatPrinter {

    /**
     * Output starts with "# " and the comment; each field then begins on its own line, so a
     * message with id 5 gives "# note\nid: 5".
     */
    public static String toDebugString(MessageBase message, String commentString) {
        StringBuilder sb = new StringBuilder();
        sb.append("# ").append(commentString);
        printFields(message, sb, 0);
        return sb.toString();
    }

    /**
     * Each uppercase letter becomes an underscore plus its lowercase form: "itemCount" gives
     * "item_count" and "fooURL" gives "foo_u_r_l". Callers lowercase the first letter beforehand,
     * which avoids a leading underscore.
     */
    public static final String toSnakeCase(String name) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (Character.isUpperCase(ch)) {
                builder.append("_");
            }
            builder.append(Character.toLowerCase(ch));
        }
        return builder.toString();
    }

    public static void printFields(MessageBase message, StringBuilder builder, int indentation) {
        // Despite the names, declaredMethods holds only zero-argument methods and publicMethods
        // holds every declared method of any visibility; a later overload with the same name
        // replaces an earlier one.
        Map<String, Method> declaredMethods = new HashMap<>();
        Map<String, Method> publicMethods = new HashMap<>();
        // The TreeSet sorts getter names, so fields print in alphabetical order of getter name,
        // not field-number order.
        Set<String> getter = new TreeSet<>();
        for (Method method : message.getClass().getDeclaredMethods()) {
            publicMethods.put(method.getName(), method);
            if (method.getParameterTypes().length == 0) {
                declaredMethods.put(method.getName(), method);
                if (method.getName().startsWith("get")) {
                    getter.add(method.getName());
                }
            }
        }
        for (String getterName : getter) {
            Object value;
            Method method;
            String suffix = getterName.replaceFirst("get", "");
            // Repeated fields: the suffix must end in List, but not in OrBuilderList, and must not
            // be just List; the getter must be declared to return exactly List, not a subtype.
            if ((suffix.endsWith("List") &&
                    !suffix.endsWith("OrBuilderList") &&
                    !suffix.equals("List")) && (
                    method = declaredMethods.get(getterName)) != null &&
                    method.getReturnType().equals(List.class)) {

                // Drops the List ending and lowercases the first letter, so suffix "ItemsList"
                // becomes "items".
                String camelName = suffix.substring(0, 1).toLowerCase() + suffix.substring(1, suffix.length() - "List".length());
                printField(builder, indentation, toSnakeCase(camelName), GeneratedMessage.invokeGetter(method, message));
            } else if ((suffix.endsWith("Map") && !suffix.equals("Map")) && (
                    method = declaredMethods.get(getterName)) != null &&
                    method.getReturnType().equals(Map.class) &&
                    !method.isAnnotationPresent(Deprecated.class) &&
                    Modifier.isPublic(method.getModifiers())) {

                // Map fields also need a public, non-deprecated getter declared to return exactly
                // Map; "TagsMap" prints as "tags".
                String camelName = suffix.substring(0, 1).toLowerCase() + suffix.substring(1, suffix.length() - "Map".length());
                printField(builder, indentation, toSnakeCase(camelName), GeneratedMessage.invokeGetter(method, message));
            } else if (publicMethods.get("set" + suffix) != null) {
                // Other getters count as fields only when a set method with the same suffix is
                // declared. A Bytes getter is skipped when the getter without that ending exists,
                // so "getNameBytes" is dropped beside "getName" and the field prints once.
                if (suffix.endsWith("Bytes") &&
                        declaredMethods.containsKey("get" + suffix.substring(0, suffix.length() - "Bytes".length()))) {
                    continue;
                }
                String camelName = suffix.substring(0, 1).toLowerCase() + suffix.substring(1);
                Method getMethod = declaredMethods.get("get" + suffix);
                // A has method, when declared, decides presence; otherwise the default-value
                // checks below decide.
                Method hasMethod = declaredMethods.get("has" + suffix);
                if (getMethod == null) {
                    continue;
                }
                value = GeneratedMessage.invokeGetter(getMethod, message);
                boolean shouldPrint = true;
                if (hasMethod == null) {
                    // Without a has-method, fields holding their default value are skipped
                    boolean isDefault = false;
                    if (value instanceof Boolean) {
                        isDefault = !(Boolean) value;
                    } else if (value instanceof Integer) {
                        isDefault = (Integer) value == 0;
                    } else if (value instanceof Float) {
                        isDefault = (Float) value == 0.0F;
                    } else if (value instanceof Double) {
                        isDefault = (Double) value == 0.0D;
                    } else if (value instanceof String) {
                        isDefault = value.equals("");
                    } else if (value instanceof zzbb) {
                        isDefault = value.equals(zzbb.b);
                    } else if (value instanceof MessageBase) {
                        // A nested message counts as default only when it is the very instance
                        // getDefaultInstance returns, compared by reference.
                        isDefault = value == ((MessageBase) value).getDefaultInstance();
                    } else if (value instanceof Enum) {
                        isDefault = ((Enum<?>) value).ordinal() == 0;
                    }
                    if (isDefault) {
                        shouldPrint = false;
                    }
                } else {
                    // The has method's result is unboxed as Boolean; when it is false the value is
                    // skipped even if it differs from the default.
                    shouldPrint = (Boolean) GeneratedMessage.invokeGetter(hasMethod, message);
                }
                if (shouldPrint) {
                    printField(builder, indentation, toSnakeCase(camelName), value);
                }
            }
        }
        // Extensions are named by field number in brackets, for example "[100]".
        if (message instanceof GeneratedMessage.ExtendableMessage) {
            Iterator iterator = ((GeneratedMessage.ExtendableMessage) message).extensions.iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                int fieldNumber = ((GeneratedMessage.ExtensionDescriptor) entry.getKey()).number;
                printField(builder, indentation, "[" + fieldNumber + "]", entry.getValue());
            }
        }
        // The cast requires every message passed in to be a GeneratedMessage at runtime; unknown
        // fields, when present, print last.
        UnknownFieldSet unknownFields = ((GeneratedMessage) message).unknownFields;
        if (unknownFields != null) {
            unknownFields.printTo(builder, indentation);
        }
    }

    public static final void printField(StringBuilder buffer, int indentation, String name, Object field) {
        // A list prints each element under the same name, and a map prints each entry as its own
        // key/value block.
        if (field instanceof List) {
            for (Object item : (List) field) {
                printField(buffer, indentation, name, item);
            }
        } else if (field instanceof Map) {
            for (Map.Entry entry : (Set<Map.Entry>) ((Map) field).entrySet()) {
                printField(buffer, indentation, name, entry);
            }
        } else {
            buffer.append('\n');
            for (int i = 0; i < indentation; i++) {
                buffer.append(' ');
            }
            buffer.append(name);
            if (field instanceof String) {
                buffer.append(": \"");
                buffer.append(TextEscaper.escape(zzbb.a((String) field)));
                buffer.append('"');
            } else if (field instanceof zzbb) {
                buffer.append(": \"");
                buffer.append(TextEscaper.escape((zzbb) field));
                buffer.append('"');
            } else if (field instanceof GeneratedMessage) {
                // Nested messages open a brace, print their fields two spaces deeper and close at
                // the original depth: at depth 0 a child with id 5 prints "child {\n  id: 5\n}".
                buffer.append(" {");
                printFields((GeneratedMessage) field, buffer, indentation + 2);
                buffer.append("\n");
                for (int i = 0; i < indentation; i++) {
                    buffer.append(' ');
                }
                buffer.append("}");
            } else if (field instanceof Map.Entry) {
                buffer.append(" {");
                Map.Entry entry = (Map.Entry) field;
                // Key and value print two spaces deeper; the closing brace subtracts those 2 to
                // return to the entry's own depth.
                indentation += 2;
                printField(buffer, indentation, "key", entry.getKey());
                printField(buffer, indentation, "value", entry.getValue());
                buffer.append("\n");
                for (int i = 0; i < indentation - 2; i++) {
                    buffer.append(' ');
                }
                buffer.append("}");
            } else {
                buffer.append(": ").append(field.toString());
            }
        }
    }
}

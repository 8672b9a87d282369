package com.torrotix.devilfish.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;

/**
 * Reads and writes the parts of a devilfish request. A request runs over one connection: the
 * client names the service and the server answers with a status; the client names the service
 * method and the service's handler answers with a status; then both sides exchange objects and
 * statuses as the service defines.
 *
 * Every write is flushed. Every read takes exactly the bytes of its part from the stream, so raw
 * data may follow a part on the same stream.
 */
public class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * Names the service and waits for the server to accept it.
     *
     * @throws InternalServiceException when the server answers with any status but OK
     */
    public static void writeServiceName(String serviceName, OutputStream out, InputStream in)
    throws IOException, InternalServiceException {
        writeString(serviceName, out);
        checkStatus(readStatus(in), "service " + serviceName);
    }

    /**
     * Names the method of the service and waits for the service to accept it.
     *
     * @throws InternalServiceException when the service answers with any status but OK
     */
    public static void writeServiceMethodName(String methodName, OutputStream out, InputStream in)
    throws IOException, InternalServiceException {
        writeString(methodName, out);
        checkStatus(readStatus(in), "service method " + methodName);
    }

    public static String readServiceName(InputStream in)
    throws IOException {
        return readString(in);
    }

    public static String readServiceMethodName(InputStream in)
    throws IOException {
        return readString(in);
    }

    public static void writeStatus(StatusCode status, OutputStream out)
    throws IOException {
        DataOutputStream dout = new DataOutputStream(out);
        dout.writeInt(status.getCode());
        dout.writeUTF(status.getText() == null ? "" : status.getText());
        dout.flush();
    }

    public static StatusCode readStatus(InputStream in)
    throws IOException {
        DataInputStream din = new DataInputStream(in);
        int code = din.readInt();
        String text = din.readUTF();
        return new StatusCode(code, text);
    }

    /**
     * Writes the object in Java serialization, preceded by its length.
     */
    public static void writeObject(Object object, OutputStream out)
    throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream oout = new ObjectOutputStream(bytes);
        oout.writeObject(object);
        oout.close();

        DataOutputStream dout = new DataOutputStream(out);
        dout.writeInt(bytes.size());
        bytes.writeTo(dout);
        dout.flush();
    }

    /**
     * Reads an object written by writeObject. Classes are looked up in the thread's context class
     * loader first, then as Java serialization does by default. Only the classes that messages
     * carry are read (see checkMessageClass); any other is not found.
     */
    public static Object readObject(InputStream in)
    throws IOException, ClassNotFoundException {
        DataInputStream din = new DataInputStream(in);
        int length = din.readInt();
        if (length < 0) {
            throw new IOException("Invalid object length: " + length);
        }
        byte[] data = new byte[length];
        din.readFully(data);

        ObjectInputStream oin = new ContextObjectInputStream(new ByteArrayInputStream(data));
        try {
            return oin.readObject();
        }
        finally {
            oin.close();
        }
    }

    //----------------------------------------------------------------------------------------------
    private static void checkStatus(StatusCode status, String what)
    throws InternalServiceException {
        if (!StatusCode.OK.equals(status)) {
            throw new InternalServiceException("Request for " + what + " refused: " + status);
        }
    }

    private static void writeString(String value, OutputStream out)
    throws IOException {
        DataOutputStream dout = new DataOutputStream(out);
        dout.writeUTF(value);
        dout.flush();
    }

    private static String readString(InputStream in)
    throws IOException {
        return new DataInputStream(in).readUTF();
    }

    //----------------------------------------------------------------------------------------------
    private static class ContextObjectInputStream extends ObjectInputStream {

        ContextObjectInputStream(InputStream in)
        throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc)
        throws IOException, ClassNotFoundException {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader != null) {
                try {
                    return checkMessageClass(Class.forName(desc.getName(), false, loader));
                }
                catch (ClassNotFoundException e) {
                    // fall back to the default lookup
                }
            }
            return checkMessageClass(super.resolveClass(desc));
        }

        /**
         * @return the class, when messages carry it: a primitive type, a class of the java
         * packages or of this product, the base of the product's enums, the JDK's time zone, an
         * exception (the cause of a failure may come from any library), or an array of these
         * @throws ClassNotFoundException for any other class, which is then not instantiated
         */
        private static Class<?> checkMessageClass(Class<?> clazz)
        throws ClassNotFoundException {
            Class<?> type = clazz;
            while (type.isArray()) {
                type = type.getComponentType();
            }
            String name = type.getName();
            if (type.isPrimitive() || name.startsWith("java.") || name.startsWith("com.torrotix.")
                    || name.equals("org.apache.commons.lang.enums.Enum")
                    || name.equals("sun.util.calendar.ZoneInfo")
                    || Throwable.class.isAssignableFrom(type)) {
                return clazz;
            }
            throw new ClassNotFoundException(clazz.getName() + " is not a class of the messages");
        }
    }
}

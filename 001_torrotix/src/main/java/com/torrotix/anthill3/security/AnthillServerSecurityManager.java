/*
 * Acts as a security manager wrapped around another, optional one: most checks are passed to the
 * wrapped manager when one was given, and otherwise the action is allowed. Two rules sit on top:
 * System.exit is refused while a class named org.apache.bsf.BSFManager has a frame on the calling
 * stack, and a one-argument permission check named setSecurityManager is refused after the wrapped
 * manager has been asked. The stack queries either reach the wrapped manager's versions through
 * reflection or, without one, compute their answers from getClassContext, with loadedClassDepth
 * shared by the class-loader queries.
 */
package com.torrotix.anthill3.security;

import java.awt.AWTPermission;
import java.io.FileDescriptor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.security.AllPermission;
import java.security.Permission;

public class AnthillServerSecurityManager extends SecurityManager {
    private static final String SET_SECURITY_MANAGER_PERMISSION = "setSecurityManager";
    private static final String SCRIPTING_CLASS = "org.apache.bsf.BSFManager";

    /**
     * Target of every forwarded check; may be null, in which case the forwarding checks allow
     * everything, while the exit and setSecurityManager rules and the stack queries still work
     * from this thread's own stack.
     */
    private final SecurityManager sm;

    public AnthillServerSecurityManager(SecurityManager sm) {
        super();
        this.sm = sm;
    }

    @Override
    public void checkExit(int status) {
        // inClass matches the exact class name anywhere on the stack, and this refusal comes
        // before the wrapped manager is asked, so it holds even where that manager would allow the
        // exit.
        if (inClass(SCRIPTING_CLASS)) {
            throw new SecurityException("Not allowed to call System.exit in a script.");
        }

        if (sm != null) {
            sm.checkExit(status);
        }
    }

    @Override
    public void checkPermission(Permission perm) {
        // The wrapped manager is asked first, so its own SecurityException wins; the name test
        // then refuses setSecurityManager even if it allowed it or none is wrapped. Only this
        // one-argument form applies the name rule.
        if (sm != null) {
            sm.checkPermission(perm);
        }

        if (SET_SECURITY_MANAGER_PERMISSION.equals(perm.getName())) {
            throw new SecurityException("Not allowed to set the SecurityManager.");
        }
    }

    @Override
    public void checkAccept(String host, int port) {
        if (sm != null) {
            sm.checkAccept(host, port);
        }
    }

    @Override
    public void checkAccess(Thread t) {
        if (sm != null) {
            sm.checkAccess(t);
        }
    }

    @Override
    public void checkAccess(ThreadGroup g) {
        if (sm != null) {
            sm.checkAccess(g);
        }
    }

    @Override
    public void checkAwtEventQueueAccess() {
        // Put to the wrapped manager as an AWTPermission check, as checkSystemClipboardAccess
        // does, rather than through its method of the same name.
        if (sm != null) {
            sm.checkPermission(new AWTPermission("accessEventQueue"));
        }
    }

    @Override
    public void checkConnect(String host, int port, Object context) {
        if (sm != null) {
            sm.checkConnect(host, port, context);
        }
    }

    @Override
    public void checkConnect(String host, int port) {
        if (sm != null) {
            sm.checkConnect(host, port);
        }
    }

    @Override
    public void checkCreateClassLoader() {
        if (sm != null) {
            sm.checkCreateClassLoader();
        }
    }

    @Override
    public void checkDelete(String file) {
        if (sm != null) {
            sm.checkDelete(file);
        }
    }

    @Override
    public void checkExec(String cmd) {
        if (sm != null) {
            sm.checkExec(cmd);
        }
    }

    @Override
    public void checkLink(String lib) {
        if (sm != null) {
            sm.checkLink(lib);
        }
    }

    @Override
    public void checkListen(int port) {
        if (sm != null) {
            sm.checkListen(port);
        }
    }

    @Override
    public void checkMemberAccess(Class<?> clazz, int which) {
        // Only lookups other than Member.PUBLIC, such as Member.DECLARED, require the
        // accessDeclaredMembers runtime permission; public member access never consults the
        // wrapped manager.
        if (sm != null && which != Member.PUBLIC) {
            sm.checkPermission(new RuntimePermission("accessDeclaredMembers"));
        }
    }

    @Override
    @Deprecated
    @SuppressWarnings("deprecation")
    public void checkMulticast(InetAddress maddr, byte ttl) {
        if (sm != null) {
            sm.checkMulticast(maddr, ttl);
        }
    }

    @Override
    public void checkMulticast(InetAddress maddr) {
        if (sm != null) {
            sm.checkMulticast(maddr);
        }
    }

    @Override
    public void checkPackageAccess(String pkg) {
        if (sm != null) {
            sm.checkPackageAccess(pkg);
        }
    }

    @Override
    public void checkPackageDefinition(String pkg) {
        if (sm != null) {
            sm.checkPackageDefinition(pkg);
        }
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
        if (sm != null) {
            sm.checkPermission(perm, context);
        }
    }

    @Override
    public void checkPrintJobAccess() {
        if (sm != null) {
            sm.checkPrintJobAccess();
        }
    }

    @Override
    public void checkPropertiesAccess() {
        if (sm != null) {
            sm.checkPropertiesAccess();
        }
    }

    @Override
    public void checkPropertyAccess(String key) {
        if (sm != null) {
            sm.checkPropertyAccess(key);
        }
    }

    @Override
    public void checkRead(FileDescriptor fd) {
        if (sm != null) {
            sm.checkRead(fd);
        }
    }

    @Override
    public void checkRead(String file, Object context) {
        if (sm != null) {
            sm.checkRead(file, context);
        }
    }

    @Override
    public void checkRead(String file) {
        if (sm != null) {
            sm.checkRead(file);
        }
    }

    @Override
    public void checkSecurityAccess(String target) {
        if (sm != null) {
            sm.checkSecurityAccess(target);
        }
    }

    @Override
    public void checkSetFactory() {
        if (sm != null) {
            sm.checkSetFactory();
        }
    }

    @Override
    public void checkSystemClipboardAccess() {
        if (sm != null) {
            sm.checkPermission(new AWTPermission("accessClipboard"));
        }
    }

    @Override
    public boolean checkTopLevelWindow(Object window) {
        // The answer the JDK gave up to Java 8: whether showing a window without a warning banner
        // is permitted (checkPermission asks the wrapped manager first).
        try {
            checkPermission(new AWTPermission("showWindowWithoutWarningBanner"));
            return true;
        }
        catch (SecurityException e) {
            return false;
        }
    }

    @Override
    public void checkWrite(FileDescriptor fd) {
        if (sm != null) {
            sm.checkWrite(fd);
        }
    }

    @Override
    public void checkWrite(String file) {
        if (sm != null) {
            sm.checkWrite(file);
        }
    }

    @Override
    @Deprecated
    @SuppressWarnings("deprecation")
    public boolean getInCheck() {
        // The JDK never set this flag (it was always false) and removed it after Java 8.
        return false;
    }

    @Override
    public Object getSecurityContext() {
        if (sm != null) {
            return sm.getSecurityContext();
        }
        else {
            return super.getSecurityContext();
        }

    }

    @Override
    public ThreadGroup getThreadGroup() {
        // Without a wrapped manager, SecurityManager's default answer is used, which is the
        // current thread's group.
        if (sm != null) {
            return sm.getThreadGroup();
        }
        else {
            return super.getThreadGroup();
        }
    }

    // below methods are protected or deprecated,
    // so we have to use reflection to get them on the security manager

    @Override
    @Deprecated
    @SuppressWarnings("deprecation")
    protected boolean inClass(String name) {
        if (sm != null) {
            try {
                // Found on SecurityManager itself with getDeclaredMethod, so the protected method
                // resolves whatever the wrapped manager's class is; setAccessible lets it be
                // invoked from here.
                Method method = SecurityManager.class.getDeclaredMethod("inClass", String.class);
                method.setAccessible(true);
                return (Boolean) method.invoke(sm, name);
            }
            catch (NoSuchMethodException e) {
                // Removed from the JDK after Java 8: the stack asked about is this thread's own.
                for (Class<?> element : super.getClassContext()) {
                    if (element.getName().equals(name)) {
                        return true;
                    }
                }
                return false;
            }
            catch (Exception e) {
                // Any other lookup or invocation failure is rethrown unchecked, so a check that
                // reaches here throws rather than answering false.
                throw new RuntimeException(e);
            }
        }
        else {
            // Without a wrapped manager, classDepth below scans this thread's class context, and
            // any depth of 0 or more means the class has a frame on the stack.
            return classDepth(name) >= 0;
        }
    }

    @Override
    @Deprecated
    @SuppressWarnings("deprecation")
    protected boolean inClassLoader() {
        if (sm != null) {
            try {
                // getMethod searches only public methods of the wrapped manager's runtime class;
                // any failure to find or invoke one surfaces as a RuntimeException, not a
                // SecurityException.
                Method method = sm.getClass().getMethod("inClassLoader");
                method.setAccessible(true);
                return (Boolean) method.invoke(sm);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        else {
            // inClassLoader asks currentClassLoader, which takes currentLoadedClass, which applies
            // loadedClassDepth to the class context; true means some frame's class comes from a
            // loader outside the system loader's chain and full permission is not granted.
            return currentClassLoader() != null;
        }
    }

    @Override
    @Deprecated
    @SuppressWarnings("deprecation")
    protected int classDepth(String name) {
        if (sm != null) {
            try {
                Method method = sm.getClass().getMethod("classDepth", String.class);
                method.setAccessible(true);
                return (Integer) method.invoke(sm, name);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        else {
            // Removed from the JDK after Java 8: the depth of the newest frame of the class.
            Class<?>[] context = getClassContext();
            for (int i = 0; i < context.length; i++) {
                if (context[i].getName().equals(name)) {
                    // Index 0 is the newest frame, so the first match is the most recent call; a
                    // class whose newest frame is fourth from the top gives 3.
                    return i;
                }
            }
            return -1;
        }
    }

    @Override
    @Deprecated
    @SuppressWarnings("deprecation")
    protected int classLoaderDepth() {
        if (sm != null) {
            try {
                Method method = sm.getClass().getMethod("classLoaderDepth");
                method.setAccessible(true);
                return (Integer) method.invoke(sm);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        else {
            return loadedClassDepth(getClassContext());
        }
    }

    @Override
    @Deprecated
    @SuppressWarnings("deprecation")
    protected ClassLoader currentClassLoader() {
        if (sm != null) {
            try {
                Method method = sm.getClass().getMethod("currentClassLoader");
                method.setAccessible(true);
                return (ClassLoader) method.invoke(sm);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        else {
            Class<?> loaded = currentLoadedClass();
            return loaded == null ? null : loaded.getClassLoader();
        }
    }

    @Override
    @Deprecated
    @SuppressWarnings("deprecation")
    protected Class<?> currentLoadedClass() {
        if (sm != null) {
            try {
                Method method = sm.getClass().getMethod("currentLoadedClass");
                method.setAccessible(true);
                return (Class<?>) method.invoke(sm);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        else {
            Class<?>[] context = getClassContext();
            int depth = loadedClassDepth(context);
            // A depth of -1 means no qualifying frame, so null is returned rather than indexing
            // the array.
            return depth < 0 ? null : context[depth];
        }
    }

    @Override
    protected Class[] getClassContext() {
        if (sm != null) {
            try {
                Method method = SecurityManager.class.getDeclaredMethod("getClassContext");
                method.setAccessible(true);
                // The wrapped manager builds the stack for the current thread; reflection through
                // SecurityManager.class reaches the protected method whatever subclass it is.
                return (Class[]) method.invoke(sm);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        else {
            return super.getClassContext();
        }
    }

    /**
     * What classLoaderDepth and currentLoadedClass answered up to Java 8 (the JDK removed them):
     * the depth of the newest frame whose class loader is neither the system class loader nor one
     * of its parents; -1 if there is none or every permission is granted.
     */
    private int loadedClassDepth(Class<?>[] context) {
        for (int i = 0; i < context.length; i++) {
            ClassLoader loader = context[i].getClassLoader();
            // Fetched again for each frame; the walk below climbs from the system loader through
            // its parents and stops at this frame's loader or at null.
            ClassLoader system = ClassLoader.getSystemClassLoader();
            while (system != null && system != loader) {
                system = system.getParent();
            }
            // A null loader is the bootstrap loader and is skipped; system ending at null means
            // the loader is neither the system loader nor an ancestor of it, such as a loader
            // whose parent is the system loader.
            if (loader != null && system == null) {
                try {
                    // AllPermission is not named setSecurityManager, so only the wrapped manager
                    // decides; granting it makes the answer -1 as if no such frame existed, and
                    // refusing it makes this frame's depth the answer.
                    checkPermission(new AllPermission());
                    return -1;
                }
                catch (SecurityException e) {
                    return i;
                }
            }
        }
        return -1;
    }
}

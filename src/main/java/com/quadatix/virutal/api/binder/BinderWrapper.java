/*
 * Turns an interface object into a Binder and back again. asBinder wraps a target so that each
 * TRANSACTION_CALL transaction is sent to the target by reflection, picked by method name and
 * argument count. asInterface returns a dynamic proxy that packs each call into a Parcel and sends
 * it through transact. Both sides derive the same descriptor from the interface, and
 * enforceInterface checks it on arrival. Results go back in the reply Parcel, and failures go back
 * as IllegalStateException messages that readException rethrows on the calling side.
 */
package com.quadatix.virutal.api.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.quadatix.virutal.api.annotation.RemoteInterface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Carries the calls of an interface over a Binder: each call travels as its method name and
 * arguments in a Parcel, so a callback also works from another process.
 */
public class BinderWrapper {

    /**
     * The only transaction code this wrapper serves. Any other code goes to the default Binder
     * handling.
     */
    private static final int TRANSACTION_CALL = IBinder.FIRST_CALL_TRANSACTION;

    public static IBinder asBinder(final Object target, final Class<?> iface) {
        if (target == null) {
            return null;
        }
        // The descriptor comes from the RemoteInterface value when the annotation is present. The
        // proxy side must compute the same string.
        final String descriptor = descriptor(iface);
        return new Binder(descriptor) {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                if (code != TRANSACTION_CALL) {
                    return super.onTransact(code, data, reply, flags);
                }
                // This rejects a Parcel written with another interface token, so both ends must
                // use the same annotation value or class name.
                data.enforceInterface(descriptor);
                String name = data.readString();
                Object[] args = data.readArray(iface.getClassLoader());
                try {
                    // Only the name and the argument count select the method. With two overloads
                    // of equal arity, whichever getMethods lists first is the one called.
                    Object result = find(iface, name, args.length).invoke(target, args);
                    reply.writeNoException();
                    reply.writeValue(result);
                } catch (InvocationTargetException e) {
                    // Only the cause's text crosses back. The caller sees an
                    // IllegalStateException, never the original exception type.
                    reply.writeException(new IllegalStateException(String.valueOf(e.getCause())));
                } catch (Exception e) {
                    reply.writeException(new IllegalStateException(e.toString()));
                }
                return true;
            }
        };
    }

    @SuppressWarnings("unchecked")
    public static <T> T asInterface(final IBinder binder, final Class<T> iface) {
        if (binder == null) {
            return null;
        }
        final String descriptor = descriptor(iface);
        return (T) Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, (proxy, method, args) -> {
            // Object methods are answered locally without a transaction: equals compares proxy
            // identity, hashCode uses the identity hash, and toString joins the descriptor and the
            // binder.
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return descriptor + "@" + binder;
                }
            }
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(descriptor);
                data.writeString(method.getName());
                // A no-argument call arrives with args null. Sending an empty array keeps
                // args.length usable on the serving side.
                data.writeArray(args == null ? new Object[0] : args);
                binder.transact(TRANSACTION_CALL, data, reply, 0);
                // Rethrows an exception that the serving side wrote with writeException, before
                // any result is read.
                reply.readException();
                return reply.readValue(iface.getClassLoader());
            } finally {
                // Both Parcels go back to the pool even when transact or readException throws.
                data.recycle();
                reply.recycle();
            }
        });
    }

    private static String descriptor(Class<?> iface) {
        RemoteInterface remote = iface.getAnnotation(RemoteInterface.class);
        return remote != null ? remote.value() : iface.getName();
    }

    /**
     * Returns the first public method, inherited ones included, with a matching name and parameter
     * count. If none matches, the caller reports the failure back as an IllegalStateException.
     */
    private static Method find(Class<?> iface, String name, int argCount) throws NoSuchMethodException {
        for (Method method : iface.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == argCount) {
                return method;
            }
        }
        throw new NoSuchMethodException(name);
    }
}

/*
 * Connects Java to a native Lua state, addressed by a long handle, and lets Lua code reach Java
 * objects through reflection. The static natives do the stack work, while pushjavavalue and
 * tojavavalue convert values between the two sides. lj_api_index and lj_api_newindex read or write
 * a public field or array element of the Java object in stack slot 1, using the key in slot 2.
 * When a string key matches no usable field, they push a closure over method_caller, which picks a
 * constructor or method by argument count and conversion. Interface proxies send Java calls to
 * functions in a Lua table held by a registry reference, and open_states ties those references to
 * the state until close runs.
 */
package org.garmera;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;

public class Lua {
	/**
	 * Reference sentinels, with the values Lua itself uses for no reference and for a nil
	 * reference.
	 */
	final public static int NOREF = -2;
	final public static int REFNIL = -1;

	final public static int YIELD = 1;

	//--mask
	final public static int MASKCALL = 1 << 0;
	/**
	 * Each mask is its own bit, so masks combine with |; for example, MASKCALL | MASKLINE is 1 + 4
	 * = 5.
	 */
	final public static int MASKRET = 1 << 1;
	final public static int MASKLINE = 1 << 2;
	final public static int MASKCOUNT = 1 << 3;

	final public static int MINSTACK = 20;

    //--hook events
	final public static int HOOKCALL = 0;
	final public static int HOOKRET = 1;
	final public static int HOOKLINE = 2;
	final public static int HOOKCOUNT = 3;
	final public static int HOOKTAILRET = 4;

	//--status
	final public static int OK = 0;
	/**
	 * Error statuses. invoke treats any pcall result other than OK as an error and reads the
	 * message from the stack top.
	 */
	final public static int ERRRUN = 2;
	final public static int ERRSYNTAX = 3;
	final public static int ERRMEM = 4;
	final public static int ERRERR = 5;
	
	/**
	 * Tags returned by type. tojavavalue only converts TBOOLEAN, TSTRING, TNUMBER, Java-object
	 * TUSERDATA and TNIL, and rejects every other tag.
	 */
	final public static int TNONE = -1;
	final public static int TNIL = 0;
	final public static int TBOOLEAN = 1;
	final public static int TLIGHTUSERDATA = 2;
	final public static int TNUMBER = 3;
	final public static int TSTRING = 4;
	final public static int TTABLE = 5;
	final public static int TFUNCTION = 6;
	final public static int TUSERDATA = 7;
	final public static int TTHREAD = 8;

	final public static int GCSTOP = 0;
	final public static int GCRESTART = 1;
	final public static int GCCOLLECT = 2;
	final public static int GCCOUNT = 3;
	final public static int GCCOUNTB = 4;
	final public static int GCSTEP = 5;
	final public static int GCSETPAUSE = 6;
	final public static int GCSETSTEPMUL = 7;
	final public static int GCISRUNNING = 9;

	final public static int MULTRET = -1;

    /**
     * Pseudo-indices, not stack slots. upvalueindex counts further down from GLOBALSINDEX.
     */
    final public static int REGISTRYINDEX = -10000;
    final public static int ENVIRONINDEX = -10001;
    final public static int GLOBALSINDEX = -10002;

	/**
	 * A Java callback for Lua. run returns how many values it left on the stack as results, the
	 * way method_caller returns 1 after pushing a value and 0 after a void call.
	 */
	public interface Function {
		public int run(long L) throws Exception;
	}

	/**
	 * Backs a Proxy of a Java interface with a Lua table. Each interface method call is sent to
	 * the table entry with the same name, so all overloads of one name reach the same Lua
	 * function.
	 */
	private static class interface_caller implements InvocationHandler {
		private long L = 0;
		private int ref = 0;
		/**
		 * The open_states token for L when this handler was made. finalize compares it by
		 * identity, not by handle.
		 */
		private final Object state;

		protected interface_caller(long L, int ref) {
			this.L = L;
			this.ref = ref;
			this.state = state_token(L);
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable{
			String name = method.getName();

			// Leaves only table[name] on the stack: rawgeti pushes the table kept under ref,
			// getfield pushes its entry, and remove drops the table under it.
			rawgeti(this.L, REGISTRYINDEX, this.ref);
			getfield(this.L, -1, name);
			remove(this.L, -2);

            // A missing or non-function entry makes the call return null, or 0 or false for a
            // primitive result, e.g. hashCode, without calling into Lua, and the stack is left as it
            // was before invoke.
            if (!isfunction(this.L, -1)) {
                pop(this.L, 1);
                Class ret = method.getReturnType();
                // A fresh one-element primitive array holds the default, so Array.get returns it
                // boxed; for example, int gives Integer 0 and boolean gives false.
                return (ret.isPrimitive() && ret != void.class) ? Array.get(Array.newInstance(ret, 1), 0) : null;
            }

			// the proxy passes null for methods without parameters
			int argc = (args == null) ? 0 : args.length;

			Class ret = method.getReturnType();
			for (int i = 0; i < argc; i++) {
                // Arguments go in order, so the Lua function gets them as parameters 1 to argc,
                // with no table passed as self. Boxed numbers arrive as Lua numbers through
                // doubleValue.
                if (!pushjavavalue(this.L, args[i]))
                    throw new Exception("cannot push value");
            }

            boolean void_ret = ret == void.class;

			// Asks for exactly one result, or none for void, so the stack depth after the call is
			// known. With errfunc 0, a failure leaves the error value on top.
			if (pcall(this.L, argc, (void_ret) ? 0 : 1, 0) != OK) {
				String err = tostring(L, -1);
				pop(this.L, 1);
				// This is a checked exception, so a proxy whose interface method does not declare
				// it rethrows it wrapped in UndeclaredThrowableException.
				throw new Exception(err);
			}

            if (!void_ret) {
                // The result is popped also when it does not convert to ret.
                try {
                    return tojavavalue(this.L, -1, ret);
                } finally {
                    pop(this.L, 1);
                }
            }

			return null;
		}

		/**
		 * This handler owns the registry reference taken when the proxy was made and releases it
		 * only when the handler is finalized, and only while its state is still open.
		 */
		protected void finalize() throws Throwable {
			synchronized (Lua.class) {
				if (open_states.get(this.L) == this.state)
					lunref(this.L, REGISTRYINDEX, this.ref);
			}

			super.finalize();
		}
	}

    /**
     * Runs when Lua calls the closure that lj_hp_redirect_to_method pushes. It reads the target
     * object or class from upvalue 2 and the member name from upvalue 3, and takes every stack
     * value as an argument. A class with name "new" builds an instance or an interface proxy. Any
     * other name calls the first public method whose argument count matches and whose arguments
     * all convert.
     */
    private static Function method_caller = new Function () {
        public int run(long L) throws Exception {
            Object jobject = tojavaobject(L, upvalueindex(2));
            String method_name = tostring(L, upvalueindex(3));

            boolean is_class = (jobject instanceof Class);

            // Java cannot declare a method named new, so this name never hides a real method.
            if (method_name.equals("new")) {
                if (!is_class) {
                    throw new Exception("cannot make instance from non-class object");
                }

                Class c = (Class)jobject;

                if (c.isInterface()) {
                    if (!istable(L, 1)) {
                        throw new Exception("bad argument #1 to [interface].new " + "(table expected)");
                    }

                    // The copy on top is what lref stores in the registry, and argument 1 stays in
                    // place. The proxy owns that reference from here on.
                    pushvalue(L, 1);
                    final interface_caller caller = new interface_caller(L, lref(L, REGISTRYINDEX));

                    Object proxy = Proxy.newProxyInstance(Lua.class.getClassLoader(),
                            new Class[]{c}, caller);

                    pushjavaobject(L, proxy);

                    return 1;
                }

                int argc = gettop(L);
                Object[] args = new Object[argc];

                // getConstructors returns no particular order, and the first fitting candidate
                // wins. So with both (int) and (long) constructors, a call with 3 may reach either
                // one.
                Constructor[] ctors = c.getConstructors();
                for (int i = 0; i < ctors.length; i++) {
                    Class[] arg_list = ctors[i].getParameterTypes();
                    if (arg_list.length != argc)
                        continue;

                    boolean valid = true;
                    for (int j = 0; j < arg_list.length; j++) {
                        try {
                            // tojavavalue throws on a type mismatch, and that exception is what
                            // rejects a candidate. The slots after it are not checked, and the
                            // next candidate refills every slot.
                            args[j] = tojavavalue(L, j + 1, arg_list[j]);
                            valid = true;
                        }catch (Exception e) {
                            valid = false;
                            break;
                        }
                    }

                    if (!valid) continue;

                    if (!pushjavavalue(L, ctors[i].newInstance(args))) {
                        throw new Exception("cannot push value");
                    }

                    return 1;
                }

                throw new Exception("No suitable constructor found");
            }else {
                // getMethods lists public methods, inherited ones included. For a Class object
                // these are the class's own methods, called here with a null receiver.
                Method[] methods = (is_class) ? ((Class) jobject).getMethods() : jobject.getClass().getMethods();
                int argc = gettop(L);
                Object[] args = new Object[argc];

                for (int i = 0; i < methods.length; i++) {
                    Method method = methods[i];

                    if (!method.getName().equals(method_name))
                        continue;

                    Class[] arg_list = method.getParameterTypes();
                    if (arg_list.length != argc)
                        continue;

                    boolean valid = true;
                    for (int j = 0; j < arg_list.length; j++) {
                        try {
                            args[j] = tojavavalue(L, j + 1, arg_list[j]);
                            valid = true;
                        }catch (Exception e) {
                            valid = false;
                            break;
                        }
                    }

                    if (!valid) continue;
                    // A void method gives Lua no result values.
                    if (method.getReturnType() == void.class) {
                        method.invoke((is_class) ? null : jobject, args);
                        return 0;
                    }

                    if (!pushjavavalue(L, method.invoke((is_class) ? null : jobject, args))) {
                        throw new Exception("cannot push value");
                    }

                    return 1;
                }

                // byte arrays expose "byte" to get their contents as a buffer
                if (method_name.equals("byte")) {
                    // Reached only when no public method named byte takes this many arguments,
                    // which holds for arrays. The whole byte array is passed to pushbuffer.
                    if (is_class || !(jobject instanceof byte[]))
                        throw new Exception("bytearray object expected");
                    pushbuffer(L, (byte[])jobject);
                    return 1;
                }

                throw new Exception(String.format("No suitable method '%s' found ", method_name));
            }
        }
    };

	/**
	 * Every native is static synchronized, so they all share the Lua.class lock with close,
	 * state_token and finalize. A sequence of calls, as in invoke, takes that lock once per call,
	 * not once for the whole sequence.
	 */
	public static synchronized native long lnewstate();
	public static synchronized native void lopenlibs(long L);
	public static synchronized native void lclose(long L);
	public static synchronized native long newthread(long L);
	public static synchronized native long tothread(long L, int idx);
	public static synchronized native long touserdata(long L, int idx);
	public static synchronized native boolean equal(long L, int idx1, int idx2);
	public static synchronized native boolean rawequal(long L, int idx1, int idx2);
	public static synchronized native boolean lessthan(long L, int idx1, int idx2);
	public static synchronized native int objlen(long L, int idx);
	public static synchronized native void rawget(long L, int idx);
	public static synchronized native void newtable(long L);
	public static synchronized native boolean toboolean(long L, int idx);
	public static synchronized native String tostring(long L, int idx);
	public static synchronized native int tointeger(long L, int idx);
	public static synchronized native double tonumber(long L, int idx);
	public static synchronized native byte[] tobuffer(long L, int idx);
	public static synchronized native long topointer(long L, int idx);
	public static synchronized native int strlen(long L, int idx);
	public static synchronized native boolean isuserdata(long L, int idx);
	public static synchronized native boolean islightuserdata(long L, int idx);
	public static synchronized native boolean iscfunction(long L, int idx);
	public static synchronized native boolean isstring(long L, int idx);
	public static synchronized native boolean isboolean(long L, int idx);
	public static synchronized native boolean isfunction(long L, int idx);
	public static synchronized native boolean isnil(long L, int idx);
	public static synchronized native boolean isnoneornil(long L, int idx);
	public static synchronized native boolean isnone(long L, int idx);
	public static synchronized native boolean isnumber(long L, int idx);
	public static synchronized native boolean istable(long L, int idx);
	public static synchronized native boolean isthread(long L, int idx);
	public static synchronized native boolean isyieldable(long L);
	public static synchronized native boolean isjavaobject(long L, int idx);
	public static synchronized native int type(long L, int idx);
	public static synchronized native void concat(long L, int n);
	public static synchronized native void pushboolean(long L, boolean b);
	public static synchronized native void pushinteger(long L, int n);
	public static synchronized native void pushlightuserdata(long L, long p);
	public static synchronized native void pushnil(long L);
	public static synchronized native void pushnumber(long L, double n);
	public static synchronized native void pushstring(long L, String s);
	public static synchronized native void pushvalue(long L, int idx);
	public static synchronized native int pushthread(long L);
	public static synchronized native void call(long L, int nargs, int nresults);
	public static synchronized native int pcall(long L, int nargs, int nresults, int errfunc);
	public static synchronized native int status(long L);
	public static synchronized native int lref(long L, int t);
	public static synchronized native void lunref(long L, int t, int ref);
    public static synchronized native int getmetatable(long L, int idx);
    public static synchronized native void setmetatable(long L, int idx);
	public static synchronized native void insert(long L, int idx);
	public static synchronized native void replace(long L, int idx);
	public static synchronized native void settop(long L, int idx);
	public static synchronized native void remove(long L, int idx);
	public static synchronized native void settable(long L, int idx);
	public static synchronized native void rawset(long L, int idx);
    public static synchronized native void rawgeti(long L, int idx, int n);
	public static synchronized native void getfield(long L, int idx, String k);
	public static synchronized native void setfield(long L, int idx, String k);
	public static synchronized native String getupvalue(long L, int funcIndex, int n);
	public static synchronized native String setupvalue(long L, int funcIndex, int n);
	public static synchronized native int yield(long L, int nresults);
	public static synchronized native String ltypename(long L, int tp);
	public static synchronized native void getglobal(long L, String name);
	public static synchronized native void setglobal(long L, String name);
	public static synchronized native int gettop(long L);
	public static synchronized native void pop(long L, int n);
	public static synchronized native int checkstack(long L, int n);

	public static synchronized native void rawseti(long L, int idx, int n);
	public static synchronized native void pushbuffer(long L, byte[] buf);
	public static synchronized native int ldostring(long L, String s);
	public static synchronized native void copy(long L, int from, int to);
	public static synchronized native boolean pushjavaclosure(long L, Function f, int n);
	public static synchronized native boolean pushjavaobject(long L, Object o);
	public static synchronized native Object tojavaobject(long L, int index);
	public static synchronized native void xmove(long from, long to, int n);
	public static synchronized native int next(long L, int idx);
    public static synchronized native int gc(long L, int what, int data);
    public static synchronized native byte[] dump(long L, int idx);
    public static synchronized native void createtable(long L, int narr, int nrec);
    public static synchronized native void threadenv();
    public static synchronized native void gettable(long L, int idx);
    public static synchronized native int resume(long L, int nargs);

    public static synchronized native int largerror(long L, int arg, String extramsg);
    public static synchronized native void lgetmetatable(long L, String tname);

    public static synchronized native void lchecktype(long L, int arg, int t);
    public static synchronized native void lcheckany(long L, int arg);
    public static synchronized native int lgetmetafield(long L, int obj, String e);
    public static synchronized native int lcallmeta(long L, int obj, String event);
    public static synchronized native double lchecknumber(long L, int arg);
    public static synchronized native String lcheckstring(long L, int arg);
    public static synchronized native int ldofile(long L, String filename);
    public static synchronized native int lloadfile(long L, String filename);
    public static synchronized native int lloadbuffer(long L, byte[] buff, long size, String name);
    public static synchronized native int lloadstring(long L, String s);
    public static synchronized native void largcheck(long L, boolean cond, int arg, String extramsg);
    public static synchronized native int lcheckinteger(long L, int arg);
    public static synchronized native void lcheckstack(long L, int sz, String msg);


	/**
	 * One token per open state that has made an interface proxy. close drops it, so a handler
	 * finalized after its state was closed, even when a new state has the same address, releases
	 * nothing.
	 */
	private static final java.util.Map<Long, Object> open_states = new java.util.HashMap<>();

	/**
	 * The first proxy made for a handle creates the token, and later proxies on the same open
	 * state share it.
	 */
	private static synchronized Object state_token(long L) {
		return open_states.computeIfAbsent(L, k -> new Object());
	}

	/**
	 * The token is removed before lclose, so any handler finalized afterwards skips lunref.
	 * Closing through lclose alone keeps the token.
	 */
	public static synchronized void close(long L) {
		open_states.remove(L);
		lclose(L);
	}

	//-- push a java function onto the stack
	public static synchronized void pushjavafunction(long L, Function f) {
		// A Java function is a closure with zero upvalues.
		pushjavaclosure(L, f, 0);
	}

	/**
	 * setglobal stores the pushed function under name, making it callable from Lua as a global.
	 */
	public static synchronized void register(long L, String name, Function f) {
		pushjavafunction(L, f);
		setglobal(L, name);
	}

	public static synchronized int upvalueindex(int idx) {
		// For example, upvalueindex(3) is -10002 - 3 = -10005, which is where method_caller reads
		// the method name.
		return GLOBALSINDEX - idx;
	}

	public static boolean pushjavavalue(long L, Object value) {
		// The order of the checks matters: a Function becomes callable rather than plain userdata.
		// Every Number becomes a double, so a Long above 2^53, such as 2^53 + 1, arrives as 2^53.
		// Character and other types are pushed as Java objects.
		if (value == null) pushnil(L);
		else if (value instanceof Boolean)
			pushboolean(L, (Boolean) value);
		else if (value instanceof Number)
			pushnumber(L, ((Number) value).doubleValue());
		else if (value instanceof String)
			pushstring(L, (String) value);
		else if (value instanceof Function)
			pushjavafunction(L, (Function) value);
		else pushjavaobject(L, value);

		return true;
	}

	/**
	 * Puts the full printed stack trace of e, causes included, on the stack as one string.
	 */
	private static void lj_api_throwable_handler(long L, Throwable e) {
		StringWriter s = new StringWriter();
		PrintWriter p = new PrintWriter(s);

		e.printStackTrace(p);

		pushstring(L, s.toString());
	}

    private static int lj_hp_redirect_to_method(long L) {
        // Leaves exactly one result, the method closure, which Lua calls with the actual arguments
        // later.
        pushjavaclosure(L, method_caller, 2);
        return 1;
    }

	private static int lj_api_index(long L) throws Exception {
		if (type(L, 2) == TSTRING) {
			String name = tostring(L, 2);
			// Java cannot have a field named new, so this key goes straight to method_caller.
			if (name.equals("new")) {
                // this is method
                return lj_hp_redirect_to_method(L);
			}

			Object jobject = tojavaobject(L, 1);
			boolean is_class = (jobject instanceof Class);
			// A Class in slot 1 means static members of that class, and any other object means
			// members of its runtime class.
			Class c = (Class) ((is_class) ? jobject : jobject.getClass());

            try {
                // Only public fields are found here. Any exception, including one from getField or
                // from field.get, falls back to looking up a method.
                Field field = c.getField(name);
                if (field == null) {
                    // field not found, go for a method
                    return lj_hp_redirect_to_method(L);
                }

                // A static field reached through an instance, or an instance field reached through
                // a class, is treated as a method name instead.
                if (Modifier.isStatic(field.getModifiers()) != is_class) {
                    // is not static field and is_class, go for a method
                    return lj_hp_redirect_to_method(L);
                }

                if (!pushjavavalue(L, field.get(jobject)))
                    throw new Exception("cannot push value");

                return 1;
            }catch (Exception e) {
                // field not found, go for a method
                return lj_hp_redirect_to_method(L);
            }
		}else if (type(L, 2) == TNUMBER) {
            Object jobject = tojavaobject(L, 1);
            if ((jobject instanceof Class) || !jobject.getClass().isArray()) {
                throw new Exception("Cannot treat non-array as an array.");
            }

            // The key must be a whole number. For example, 2.5 casts to 2, and 2 != 2.5 is
            // rejected. 1e10 casts to 2147483647, which does not equal 1e10, so it is rejected
            // too.
            double m = tonumber(L, 2);
            int n = (int)m;

            if (n != m) {
                throw new Exception("cannot index array with non-integer");
            }

            // Indexing is 0-based as in Java, so key 1 reads the second element. An index out of
            // range throws from Array.get.
            Object arrval = Array.get(jobject, n);
            if (!pushjavavalue(L, arrval))
                throw new Exception("cannot push value");

            return 1;
        }else {
            throw new Exception("invalid field");
        }
	}

	/**
	 * Writes slot 3 into a public field or array element named by slot 2. Unlike lj_api_index, an
	 * unknown field is an error here, not a method lookup.
	 */
	private static int lj_api_newindex(long L) throws Exception {
		if (type(L, 2) == TSTRING) {
			String name = tostring(L, 2);
			Object jobject = tojavaobject(L, 1);
			boolean is_class = (jobject instanceof Class);
			Class c = (Class) ((is_class) ? jobject : jobject.getClass());

			Field field = c.getField(name);
			if (field == null)
				throw new Exception("no such field");

            if (Modifier.isStatic(field.getModifiers()) != is_class) {
                // static-ness of the field does not match the target
                throw new Exception("no such field");
            }

			// The Lua value must convert to the field's declared type, or tojavavalue throws
			// before anything is written.
			Object fieldval = tojavavalue(L, 3, field.getType());
			field.set(jobject, fieldval);

			return 0;
		}else if (type(L, 2) == TNUMBER) {
            Object jobject = tojavaobject(L, 1);
            if ((jobject instanceof Class)) {
                throw new Exception("Cannot treat non-array as an array.");
            }

            Class c = jobject.getClass();
            if (!c.isArray()) {
                throw new Exception("Cannot treat non-array as an array.");
            }

            double m = tonumber(L, 2);
            int n = (int)m;

            if (n != m) {
                throw new Exception("cannot index array with non-integer");
            }

            // The value converts to the component type; for an int[] it goes through tointeger.
            Object arrval = tojavavalue(L, 3, c.getComponentType());
            Array.set(jobject, n, arrval);

            return 0;
        }else {
            throw new Exception("invalid field");
        }
	}

    /**
     * Converts the value at idx to the type required, or throws "invalid value". Callers use that
     * exception to reject overload candidates. Tables, functions, threads and non-Java userdata
     * are always rejected.
     */
    private static Object tojavavalue(long L, int idx, Class required) throws Exception {
        int type = type(L, idx);
        if (type == TBOOLEAN) {

            // Also matches supertypes of Boolean such as Object.
            if ((required.isPrimitive() && (required == boolean.class)) ||
                    required.isAssignableFrom(Boolean.class)) {
                return toboolean(L, idx);
            }

        }else if (type == TSTRING) {
            // String and its supertypes, such as Object or CharSequence, take the string as is.
            // Otherwise a one-character string can fill a char or Character.
            if (required.isAssignableFrom(String.class)) {
                return tostring(L, idx);
            }else if (strlen(L, idx) == 1) {

                if (required.isPrimitive()) {
                    if (required == char.class)
                        return tostring(L, idx).charAt(0);
                }else if (required.isAssignableFrom(Character.class)) {
                    return tostring(L, idx).charAt(0);
                }
            }

        }else if (type == TNUMBER) {
            if (required.isPrimitive()) {
                if (required == int.class) {
                    return tointeger(L, idx);
                }else if (required == long.class) {
                    // long and float go through the double value, so 3e9 becomes 3000000000L and
                    // is not limited to the int range.
                    return (long)tonumber(L, idx);
                }else if (required == float.class) {
                    return (float)tonumber(L, idx);
                }else if (required == double.class) {
                    return tonumber(L, idx);
                }else if (required == byte.class) {
                    return (byte)tointeger(L, idx);
                }else if (required == short.class) {
                    return (short)tointeger(L, idx);
                }
            }else if (Number.class.isAssignableFrom(required) || required.isAssignableFrom(Number.class)) {
                // A boxed type gets its own wrapper. Number and Object get an Integer for a whole
                // number in the int range and a Double otherwise, e.g. 2.5 stays 2.5.
                if (required == Integer.class || (required.isAssignableFrom(Integer.class) && tonumber(L, idx) == tointeger(L, idx)))
                    return tointeger(L, idx);
                else if (required == Long.class)
                    return (long)tonumber(L, idx);
                else if (required == Float.class)
                    return (float)tonumber(L, idx);
                else if (required.isAssignableFrom(Double.class))
                    return tonumber(L, idx);
                else if (required.isAssignableFrom(Byte.class))
                    return (byte)tointeger(L, idx);
                else if (required.isAssignableFrom(Short.class))
                    return (short)tointeger(L, idx);
            }
        }else if ((type == TUSERDATA) && isjavaobject(L, idx)) {
            // The object is returned as it is, only if its runtime class fits required.
            Object obj = tojavaobject(L, idx);
            if (required.isAssignableFrom(obj.getClass())) {
                return obj;
            }
        }else if (type == TNIL) {
            // nil becomes null only for reference types. A primitive parameter rejects it.
            if (!required.isPrimitive())
                return null;
        }

        // Reached by every unmatched case. For example, a number for a BigDecimal parameter
        // matches none of the boxed branches above.
        throw new Exception("invalid value");
    }
}

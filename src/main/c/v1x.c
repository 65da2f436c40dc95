/*
 * Native library v1x: the Lua 5.1 natives of org.garmera.Lua, the native half of its Java bridge,
 * and JApp's loader (init) and traceback handler.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <lua.h>
#include <lauxlib.h>
#include <lualib.h>

#define JOBJECT_META "org.garmera.Lua.jobject"
#define FN(name) Java_org_garmera_Lua_##name

static JavaVM *jvm;
static jclass lua_class;        /* org.garmera.Lua */
static jclass string_class;     /* java.lang.String */
static jstring utf8_name;       /* "UTF-8" */
static jmethodID m_index, m_newindex, m_throwable, m_run, m_string_new, m_string_bytes;

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    jvm = vm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    lua_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "org/garmera/Lua"));
    jclass function = (*env)->FindClass(env, "org/garmera/Lua$Function");
    string_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/String"));
    if (!lua_class || !function || !string_class) return JNI_ERR;
    m_index = (*env)->GetStaticMethodID(env, lua_class, "lj_api_index", "(J)I");
    m_newindex = (*env)->GetStaticMethodID(env, lua_class, "lj_api_newindex", "(J)I");
    m_throwable = (*env)->GetStaticMethodID(env, lua_class, "lj_api_throwable_handler", "(JLjava/lang/Throwable;)V");
    m_run = (*env)->GetMethodID(env, function, "run", "(J)I");
    m_string_new = (*env)->GetMethodID(env, string_class, "<init>", "([BLjava/lang/String;)V");
    m_string_bytes = (*env)->GetMethodID(env, string_class, "getBytes", "(Ljava/lang/String;)[B");
    utf8_name = (*env)->NewGlobalRef(env, (*env)->NewStringUTF(env, "UTF-8"));
    return JNI_VERSION_1_6;
}

static JNIEnv *get_env(void) {
    JNIEnv *env = NULL;
    (*jvm)->GetEnv(jvm, (void **) &env, JNI_VERSION_1_6);
    return env;
}

#define LS ((lua_State *) (intptr_t) L)

/* Java string to a malloc'd, NUL-terminated UTF-8 buffer (NULL for null). */
static char *utf8_of(JNIEnv *env, jstring s, size_t *len) {
    if (s == NULL) return NULL;
    jbyteArray bytes = (*env)->CallObjectMethod(env, s, m_string_bytes, utf8_name);
    jsize n = (*env)->GetArrayLength(env, bytes);
    char *buf = malloc((size_t) n + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *) buf);
    buf[n] = 0;
    (*env)->DeleteLocalRef(env, bytes);
    if (len) *len = (size_t) n;
    return buf;
}

static jbyteArray bytes_of(JNIEnv *env, const char *s, size_t len) {
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize) len);
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) len, (const jbyte *) s);
    return bytes;
}

static jstring string_of(JNIEnv *env, const char *s, size_t len) {
    if (s == NULL) return NULL;
    jbyteArray bytes = bytes_of(env, s, len);
    jstring str = (*env)->NewObject(env, string_class, m_string_new, bytes, utf8_name);
    (*env)->DeleteLocalRef(env, bytes);
    return str;
}

/* ---- Java objects as userdata ---- */

static jobject *java_ref(lua_State *L, int idx) {
    void *p = lua_touserdata(L, idx);
    if (p == NULL || !lua_getmetatable(L, idx)) return NULL;
    luaL_getmetatable(L, JOBJECT_META);
    int same = lua_rawequal(L, -1, -2);
    lua_pop(L, 2);
    return same ? (jobject *) p : NULL;
}

/* A pending Java exception becomes a Lua error whose message the Java handler pushes. */
static void raise_java_exception(JNIEnv *env, lua_State *L) {
    jthrowable t = (*env)->ExceptionOccurred(env);
    (*env)->ExceptionClear(env);
    int top = lua_gettop(L);
    (*env)->CallStaticVoidMethod(env, lua_class, m_throwable, (jlong) (intptr_t) L, t);
    if ((*env)->ExceptionCheck(env) || lua_gettop(L) == top) {
        (*env)->ExceptionClear(env);
        lua_settop(L, top);
        lua_pushstring(L, "java exception");
    }
    (*env)->DeleteLocalRef(env, t);
    lua_error(L);
}

static int call_static_api(lua_State *L, jmethodID m) {
    JNIEnv *env = get_env();
    jint n = (*env)->CallStaticIntMethod(env, lua_class, m, (jlong) (intptr_t) L);
    if ((*env)->ExceptionCheck(env)) raise_java_exception(env, L);
    return n;
}

static int jobject_index(lua_State *L) {
    return call_static_api(L, m_index);
}

static int jobject_newindex(lua_State *L) {
    return call_static_api(L, m_newindex);
}

static int jobject_gc(lua_State *L) {
    jobject *ref = java_ref(L, 1);
    if (ref && *ref) {
        JNIEnv *env = get_env();
        (*env)->DeleteGlobalRef(env, *ref);
        *ref = NULL;
    }
    return 0;
}

static void push_java_object(JNIEnv *env, lua_State *L, jobject o) {
    if (o == NULL) {
        lua_pushnil(L);
        return;
    }
    jobject *ref = lua_newuserdata(L, sizeof(jobject));
    *ref = (*env)->NewGlobalRef(env, o);
    if (luaL_newmetatable(L, JOBJECT_META)) {
        lua_pushcfunction(L, jobject_index);
        lua_setfield(L, -2, "__index");
        lua_pushcfunction(L, jobject_newindex);
        lua_setfield(L, -2, "__newindex");
        lua_pushcfunction(L, jobject_gc);
        lua_setfield(L, -2, "__gc");
    }
    lua_setmetatable(L, -2);
}

/* A Java closure: upvalue 1 is the Lua.Function, the others are what it reads. */
static int java_closure_call(lua_State *L) {
    JNIEnv *env = get_env();
    jobject *f = java_ref(L, lua_upvalueindex(1));
    jint n = (*env)->CallIntMethod(env, *f, m_run, (jlong) (intptr_t) L);
    if ((*env)->ExceptionCheck(env)) raise_java_exception(env, L);
    return n;
}

JNIEXPORT jboolean JNICALL FN(pushjavaobject)(JNIEnv *env, jclass c, jlong L, jobject o) {
    push_java_object(env, LS, o);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(isjavaobject)(JNIEnv *env, jclass c, jlong L, jint idx) {
    return java_ref(LS, idx) != NULL;
}

JNIEXPORT jobject JNICALL FN(tojavaobject)(JNIEnv *env, jclass c, jlong L, jint idx) {
    jobject *ref = java_ref(LS, idx);
    return ref && *ref ? (*env)->NewLocalRef(env, *ref) : NULL;
}

JNIEXPORT jboolean JNICALL FN(pushjavaclosure)(JNIEnv *env, jclass c, jlong L, jobject f, jint n) {
    push_java_object(env, LS, f);
    lua_insert(LS, -(n + 1));
    lua_pushcclosure(LS, java_closure_call, n + 1);
    return JNI_TRUE;
}

/* ---- the Lua C API ---- */

JNIEXPORT jlong JNICALL FN(lnewstate)(JNIEnv *env, jclass c) {
    return (jlong) (intptr_t) luaL_newstate();
}

JNIEXPORT void JNICALL FN(lopenlibs)(JNIEnv *env, jclass c, jlong L) { luaL_openlibs(LS); }
JNIEXPORT void JNICALL FN(lclose)(JNIEnv *env, jclass c, jlong L) { lua_close(LS); }
JNIEXPORT jint JNICALL FN(gettop)(JNIEnv *env, jclass c, jlong L) { return lua_gettop(LS); }
JNIEXPORT void JNICALL FN(settop)(JNIEnv *env, jclass c, jlong L, jint idx) { lua_settop(LS, idx); }
JNIEXPORT void JNICALL FN(pop)(JNIEnv *env, jclass c, jlong L, jint n) { lua_pop(LS, n); }
JNIEXPORT void JNICALL FN(pushvalue)(JNIEnv *env, jclass c, jlong L, jint idx) { lua_pushvalue(LS, idx); }
JNIEXPORT void JNICALL FN(insert)(JNIEnv *env, jclass c, jlong L, jint idx) { lua_insert(LS, idx); }
JNIEXPORT void JNICALL FN(remove)(JNIEnv *env, jclass c, jlong L, jint idx) { lua_remove(LS, idx); }
JNIEXPORT void JNICALL FN(concat)(JNIEnv *env, jclass c, jlong L, jint n) { lua_concat(LS, n); }
JNIEXPORT jint JNICALL FN(type)(JNIEnv *env, jclass c, jlong L, jint idx) { return lua_type(LS, idx); }
JNIEXPORT jboolean JNICALL FN(isstring)(JNIEnv *env, jclass c, jlong L, jint idx) { return lua_isstring(LS, idx) != 0; }
JNIEXPORT jboolean JNICALL FN(isnumber)(JNIEnv *env, jclass c, jlong L, jint idx) { return lua_isnumber(LS, idx) != 0; }
JNIEXPORT jboolean JNICALL FN(isboolean)(JNIEnv *env, jclass c, jlong L, jint idx) { return lua_isboolean(LS, idx); }
JNIEXPORT jboolean JNICALL FN(isfunction)(JNIEnv *env, jclass c, jlong L, jint idx) { return lua_isfunction(LS, idx); }
JNIEXPORT jboolean JNICALL FN(istable)(JNIEnv *env, jclass c, jlong L, jint idx) { return lua_istable(LS, idx); }
JNIEXPORT jdouble JNICALL FN(tonumber)(JNIEnv *env, jclass c, jlong L, jint idx) { return lua_tonumber(LS, idx); }
JNIEXPORT jint JNICALL FN(tointeger)(JNIEnv *env, jclass c, jlong L, jint idx) { return (jint) lua_tointeger(LS, idx); }
JNIEXPORT jboolean JNICALL FN(toboolean)(JNIEnv *env, jclass c, jlong L, jint idx) { return lua_toboolean(LS, idx) != 0; }
JNIEXPORT jint JNICALL FN(strlen)(JNIEnv *env, jclass c, jlong L, jint idx) { return (jint) lua_objlen(LS, idx); }
JNIEXPORT jint JNICALL FN(objlen)(JNIEnv *env, jclass c, jlong L, jint idx) { return (jint) lua_objlen(LS, idx); }
JNIEXPORT void JNICALL FN(pushnumber)(JNIEnv *env, jclass c, jlong L, jdouble n) { lua_pushnumber(LS, n); }
JNIEXPORT void JNICALL FN(pushinteger)(JNIEnv *env, jclass c, jlong L, jint n) { lua_pushinteger(LS, n); }
JNIEXPORT void JNICALL FN(pushboolean)(JNIEnv *env, jclass c, jlong L, jboolean b) { lua_pushboolean(LS, b); }
JNIEXPORT void JNICALL FN(pushnil)(JNIEnv *env, jclass c, jlong L) { lua_pushnil(LS); }
JNIEXPORT void JNICALL FN(newtable)(JNIEnv *env, jclass c, jlong L) { lua_newtable(LS); }
JNIEXPORT void JNICALL FN(rawgeti)(JNIEnv *env, jclass c, jlong L, jint idx, jint n) { lua_rawgeti(LS, idx, n); }
JNIEXPORT void JNICALL FN(rawseti)(JNIEnv *env, jclass c, jlong L, jint idx, jint n) { lua_rawseti(LS, idx, n); }
JNIEXPORT jint JNICALL FN(next)(JNIEnv *env, jclass c, jlong L, jint idx) { return lua_next(LS, idx); }
JNIEXPORT jint JNICALL FN(gc)(JNIEnv *env, jclass c, jlong L, jint what, jint data) { return lua_gc(LS, what, data); }
JNIEXPORT jint JNICALL FN(lref)(JNIEnv *env, jclass c, jlong L, jint t) { return luaL_ref(LS, t); }
JNIEXPORT void JNICALL FN(lunref)(JNIEnv *env, jclass c, jlong L, jint t, jint ref) { luaL_unref(LS, t, ref); }

JNIEXPORT jint JNICALL FN(pcall)(JNIEnv *env, jclass c, jlong L, jint nargs, jint nresults, jint errfunc) {
    return lua_pcall(LS, nargs, nresults, errfunc);
}

JNIEXPORT jstring JNICALL FN(tostring)(JNIEnv *env, jclass c, jlong L, jint idx) {
    size_t len;
    const char *s = lua_tolstring(LS, idx, &len);
    return string_of(env, s, len);
}

JNIEXPORT jbyteArray JNICALL FN(tobuffer)(JNIEnv *env, jclass c, jlong L, jint idx) {
    size_t len;
    const char *s = lua_tolstring(LS, idx, &len);
    return s ? bytes_of(env, s, len) : NULL;
}

JNIEXPORT void JNICALL FN(pushstring)(JNIEnv *env, jclass c, jlong L, jstring s) {
    size_t len;
    char *buf = utf8_of(env, s, &len);
    if (buf == NULL) {
        lua_pushnil(LS);
        return;
    }
    lua_pushlstring(LS, buf, len);
    free(buf);
}

JNIEXPORT void JNICALL FN(pushbuffer)(JNIEnv *env, jclass c, jlong L, jbyteArray b) {
    if (b == NULL) {
        lua_pushnil(LS);
        return;
    }
    jsize n = (*env)->GetArrayLength(env, b);
    jbyte *p = (*env)->GetByteArrayElements(env, b, NULL);
    lua_pushlstring(LS, (const char *) p, (size_t) n);
    (*env)->ReleaseByteArrayElements(env, b, p, JNI_ABORT);
}

JNIEXPORT void JNICALL FN(getfield)(JNIEnv *env, jclass c, jlong L, jint idx, jstring k) {
    char *key = utf8_of(env, k, NULL);
    lua_getfield(LS, idx, key);
    free(key);
}

JNIEXPORT void JNICALL FN(setfield)(JNIEnv *env, jclass c, jlong L, jint idx, jstring k) {
    char *key = utf8_of(env, k, NULL);
    lua_setfield(LS, idx, key);
    free(key);
}

JNIEXPORT void JNICALL FN(getglobal)(JNIEnv *env, jclass c, jlong L, jstring k) {
    char *key = utf8_of(env, k, NULL);
    lua_getglobal(LS, key);
    free(key);
}

JNIEXPORT void JNICALL FN(setglobal)(JNIEnv *env, jclass c, jlong L, jstring k) {
    char *key = utf8_of(env, k, NULL);
    lua_setglobal(LS, key);
    free(key);
}

/* ---- JApp: the traceback handler and the loader ---- */

/* Always answers a string, as JApp.pcall appends the Java trace to it; a value that is not a
 * string or a number is named by its type. */
static int traceback(lua_State *L) {
    if (!lua_isstring(L, 1)) {
        lua_pushfstring(L, "(error object is a %s value)", luaL_typename(L, 1));
        lua_replace(L, 1);
    }
    lua_getglobal(L, "debug");
    if (!lua_istable(L, -1)) {
        lua_pop(L, 1);
        return 1;
    }
    lua_getfield(L, -1, "traceback");
    if (!lua_isfunction(L, -1)) {
        lua_pop(L, 2);
        return 1;
    }
    lua_pushvalue(L, 1);
    lua_pushinteger(L, 2);
    lua_call(L, 2, 1);
    return 1;
}

JNIEXPORT jint JNICALL Java_com_prinovik_v1x_JApp_pushtracebackhandler(JNIEnv *env, jobject app, jlong L) {
    lua_pushcfunction(LS, traceback);
    return lua_gettop(LS);
}

/* Reads the builtin main.lua through the AssetManager's own Java methods. */
static char *read_asset(JNIEnv *env, jobject am, const char *name, size_t *len) {
    jclass am_class = (*env)->GetObjectClass(env, am);
    jmethodID open = (*env)->GetMethodID(env, am_class, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    jstring jname = (*env)->NewStringUTF(env, name);
    jobject in = (*env)->CallObjectMethod(env, am, open, jname);
    (*env)->DeleteLocalRef(env, jname);
    (*env)->DeleteLocalRef(env, am_class);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jclass in_class = (*env)->GetObjectClass(env, in);
    jmethodID read = (*env)->GetMethodID(env, in_class, "read", "([B)I");
    jmethodID close = (*env)->GetMethodID(env, in_class, "close", "()V");
    jbyteArray chunk = (*env)->NewByteArray(env, 8192);
    size_t size = 0, cap = 8192;
    char *buf = malloc(cap);
    for (;;) {
        jint n = (*env)->CallIntMethod(env, in, read, chunk);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            free(buf);
            buf = NULL;
            break;
        }
        if (n < 0) break;
        if (size + n > cap) {
            while (size + n > cap) cap *= 2;
            buf = realloc(buf, cap);
        }
        (*env)->GetByteArrayRegion(env, chunk, 0, n, (jbyte *) buf + size);
        size += n;
    }
    (*env)->CallVoidMethod(env, in, close);
    (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, chunk);
    (*env)->DeleteLocalRef(env, in);
    (*env)->DeleteLocalRef(env, in_class);
    *len = size;
    return buf;
}

/* Runs the loaded chunk under the traceback handler; a number it returns is passed on. */
static int run_chunk(lua_State *L, int status, int *result) {
    if (status == 0) {
        lua_pushcfunction(L, traceback);
        lua_insert(L, -2);
        int base = lua_gettop(L) - 1;
        status = lua_pcall(L, 0, 1, base);
        lua_remove(L, base);
        if (status == 0) {
            *result = lua_isnumber(L, -1) ? (int) lua_tointeger(L, -1) : 0;
            lua_pop(L, 1);
        }
    }
    return status;
}

JNIEXPORT jint JNICALL Java_com_prinovik_v1x_JApp_init(JNIEnv *env, jobject app, jlong L, jobject cm,
                                                       jobject am, jstring update_dir) {
    lua_State *ls = LS;
    int result = 0;
    char *dir = utf8_of(env, update_dir, NULL);
    size_t dlen = strlen(dir);
    char *update = malloc(dlen + 32);
    snprintf(update, dlen + 32, "%s/main.lua", dir);
    free(dir);

    int update_failed = 0;
    FILE *f = fopen(update, "rb");
    if (f != NULL) {
        fclose(f);
        if (run_chunk(ls, luaL_loadfile(ls, update), &result) == 0) {
            free(update);
            return result;
        }
        /* Set the update aside, so that a restart runs the builtin program, which runs now too;
         * its message stays on the stack, below the builtin's if that fails as well. */
        char *failed = malloc(strlen(update) + 8);
        sprintf(failed, "%s.failed", update);
        rename(update, failed);
        free(failed);
        update_failed = 1;
    }
    free(update);

    size_t len = 0;
    char *code = read_asset(env, am, "main.lua", &len);
    if (code == NULL) {
        lua_pushstring(ls, "builtin main.lua not found in assets");
        return 2;
    }
    int status = luaL_loadbuffer(ls, code, len, "@main.lua");
    free(code);
    if (run_chunk(ls, status, &result) != 0) return 2;
    return update_failed ? 1 : result;
}

/* JNI side of ZallaTia.SQLite3.SQLite3 over the system libsqlite3. The connection lives in the
 * Java field _nativeHandle; statements travel as jlong handles. Text crosses as UTF-16. */
#include <jni.h>
#include <sqlite3.h>
#include <stdint.h>
#include <string.h>

#define FN(name) Java_ZallaTia_SQLite3_SQLite3_##name
#define STMT(h) ((sqlite3_stmt *)(intptr_t)(h))

static char open_error[512];

static jfieldID handle_field(JNIEnv *env, jobject self) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "_nativeHandle", "J");
}

static sqlite3 *get_db(JNIEnv *env, jobject self) {
    return (sqlite3 *)(intptr_t)(*env)->GetLongField(env, self, handle_field(env, self));
}

static void set_db(JNIEnv *env, jobject self, sqlite3 *db) {
    (*env)->SetLongField(env, self, handle_field(env, self), (jlong)(intptr_t)db);
}

/* A negative byte count means the text ends with a zero character. */
static jstring utf16_string(JNIEnv *env, const void *text, int bytes) {
    const jchar *chars = (const jchar *)text;
    jsize len = 0;
    if (!chars)
        return NULL;
    if (bytes >= 0)
        len = bytes / 2;
    else
        while (chars[len])
            len++;
    return (*env)->NewString(env, chars, len);
}

JNIEXPORT jboolean JNICALL FN(sqlite3Open)(JNIEnv *env, jobject self, jstring alias) {
    sqlite3 *db = get_db(env, self);
    const char *path = (*env)->GetStringUTFChars(env, alias, NULL);
    int rc;
    if (!path)
        return JNI_FALSE;
    if (db) {
        const char *current = sqlite3_db_filename(db, "main");
        if (current && strcmp(current, path) == 0) {
            (*env)->ReleaseStringUTFChars(env, alias, path);
            return JNI_TRUE;
        }
        sqlite3_close_v2(db);
        set_db(env, self, NULL);
    }
    db = NULL;
    rc = sqlite3_open_v2(path, &db, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE | SQLITE_OPEN_FULLMUTEX, NULL);
    (*env)->ReleaseStringUTFChars(env, alias, path);
    if (rc != SQLITE_OK) {
        strncpy(open_error, db ? sqlite3_errmsg(db) : sqlite3_errstr(rc), sizeof(open_error) - 1);
        sqlite3_close_v2(db);
        return JNI_FALSE;
    }
    open_error[0] = 0;
    sqlite3_busy_timeout(db, 5000);
    set_db(env, self, db);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(sqlite3Close)(JNIEnv *env, jobject self) {
    int rc = sqlite3_close_v2(get_db(env, self));
    if (rc == SQLITE_OK)
        set_db(env, self, NULL);
    return rc == SQLITE_OK;
}

JNIEXPORT void JNICALL FN(sqlite3Interrupt)(JNIEnv *env, jobject self) {
    sqlite3 *db = get_db(env, self);
    if (db)
        sqlite3_interrupt(db);
}

JNIEXPORT jlong JNICALL FN(sqlite3Prepare)(JNIEnv *env, jobject self, jstring query) {
    sqlite3 *db = get_db(env, self);
    sqlite3_stmt *stmt = NULL;
    const jchar *sql;
    if (!db || !query)
        return 0;
    sql = (*env)->GetStringChars(env, query, NULL);
    if (!sql)
        return 0;
    if (sqlite3_prepare16_v2(db, sql, (*env)->GetStringLength(env, query) * 2, &stmt, NULL) != SQLITE_OK) {
        sqlite3_finalize(stmt);
        stmt = NULL;
    }
    (*env)->ReleaseStringChars(env, query, sql);
    return (jlong)(intptr_t)stmt;
}

JNIEXPORT jboolean JNICALL FN(sqlite3BindNull)(JNIEnv *env, jobject self, jlong st, jint pos) {
    return sqlite3_bind_null(STMT(st), pos) == SQLITE_OK;
}

JNIEXPORT jboolean JNICALL FN(sqlite3BindInt)(JNIEnv *env, jobject self, jlong st, jint pos, jint value) {
    return sqlite3_bind_int(STMT(st), pos, value) == SQLITE_OK;
}

JNIEXPORT jboolean JNICALL FN(sqlite3BindDouble)(JNIEnv *env, jobject self, jlong st, jint pos, jdouble value) {
    return sqlite3_bind_double(STMT(st), pos, value) == SQLITE_OK;
}

JNIEXPORT jboolean JNICALL FN(sqlite3BindString)(JNIEnv *env, jobject self, jlong st, jint pos, jstring value) {
    const jchar *text = (*env)->GetStringChars(env, value, NULL);
    int rc;
    if (!text)
        return JNI_FALSE;
    rc = sqlite3_bind_text16(STMT(st), pos, text, (*env)->GetStringLength(env, value) * 2, SQLITE_TRANSIENT);
    (*env)->ReleaseStringChars(env, value, text);
    return rc == SQLITE_OK;
}

/* Binds a slice of the array as a blob, or as text in the database encoding when asText is set. */
static jboolean bind_bytes(JNIEnv *env, jlong st, jint pos, jbyteArray value, jint off, jint len, int asText) {
    jbyte *bytes;
    int rc;
    if (off < 0 || len < 0 || off > (*env)->GetArrayLength(env, value) - len)
        return JNI_FALSE;
    bytes = (*env)->GetByteArrayElements(env, value, NULL);
    if (!bytes)
        return JNI_FALSE;
    rc = asText ? sqlite3_bind_text(STMT(st), pos, (const char *)bytes + off, len, SQLITE_TRANSIENT)
                : sqlite3_bind_blob(STMT(st), pos, bytes + off, len, SQLITE_TRANSIENT);
    (*env)->ReleaseByteArrayElements(env, value, bytes, JNI_ABORT);
    return rc == SQLITE_OK;
}

JNIEXPORT jboolean JNICALL FN(sqlite3BindBlob)(JNIEnv *env, jobject self, jlong st, jint pos, jbyteArray value, jint off, jint len) {
    return bind_bytes(env, st, pos, value, off, len, 0);
}

JNIEXPORT jboolean JNICALL FN(sqlite3BindBlobString)(JNIEnv *env, jobject self, jlong st, jint pos, jbyteArray value, jint off, jint len) {
    return bind_bytes(env, st, pos, value, off, len, 1);
}

JNIEXPORT void JNICALL FN(sqlite3Reset)(JNIEnv *env, jobject self, jlong st) {
    sqlite3_reset(STMT(st));
}

JNIEXPORT jint JNICALL FN(sqlite3Step)(JNIEnv *env, jobject self, jlong st) {
    return st ? sqlite3_step(STMT(st)) : SQLITE_MISUSE;
}

JNIEXPORT void JNICALL FN(sqlite3Finalize)(JNIEnv *env, jobject self, jlong st) {
    sqlite3_finalize(STMT(st));
}

/* The name of the table column behind the result column, or the result name for expressions. */
JNIEXPORT jstring JNICALL FN(sqlite3ColumnName)(JNIEnv *env, jobject self, jlong st, jint pos) {
    const void *name = sqlite3_column_origin_name16(STMT(st), pos);
    if (!name)
        name = sqlite3_column_name16(STMT(st), pos);
    return utf16_string(env, name, -1);
}

JNIEXPORT jstring JNICALL FN(sqlite3AliasColumnName)(JNIEnv *env, jobject self, jlong st, jint pos) {
    return utf16_string(env, sqlite3_column_name16(STMT(st), pos), -1);
}

JNIEXPORT jstring JNICALL FN(sqlite3TableName)(JNIEnv *env, jobject self, jlong st) {
    if (sqlite3_column_count(STMT(st)) == 0)
        return NULL;
    return utf16_string(env, sqlite3_column_table_name16(STMT(st), 0), -1);
}

JNIEXPORT jint JNICALL FN(sqlite3ColumnCount)(JNIEnv *env, jobject self, jlong st) {
    return sqlite3_column_count(STMT(st));
}

JNIEXPORT jint JNICALL FN(sqlite3ColumnType)(JNIEnv *env, jobject self, jlong st, jint pos) {
    return sqlite3_column_type(STMT(st), pos);
}

JNIEXPORT jbyteArray JNICALL FN(sqlite3GetBlob)(JNIEnv *env, jobject self, jlong st, jint pos) {
    const void *blob;
    int len;
    jbyteArray result;
    if (sqlite3_column_type(STMT(st), pos) == SQLITE_NULL)
        return NULL;
    blob = sqlite3_column_blob(STMT(st), pos);
    len = sqlite3_column_bytes(STMT(st), pos);
    result = (*env)->NewByteArray(env, len);
    if (result && len > 0)
        (*env)->SetByteArrayRegion(env, result, 0, len, (const jbyte *)blob);
    return result;
}

JNIEXPORT jdouble JNICALL FN(sqlite3GetDouble)(JNIEnv *env, jobject self, jlong st, jint pos) {
    return sqlite3_column_double(STMT(st), pos);
}

JNIEXPORT jint JNICALL FN(sqlite3GetInt)(JNIEnv *env, jobject self, jlong st, jint pos) {
    return sqlite3_column_int(STMT(st), pos);
}

JNIEXPORT jlong JNICALL FN(sqlite3GetLong)(JNIEnv *env, jobject self, jlong st, jint pos) {
    return sqlite3_column_int64(STMT(st), pos);
}

JNIEXPORT jstring JNICALL FN(sqlite3GetString)(JNIEnv *env, jobject self, jlong st, jint pos) {
    const void *text = sqlite3_column_text16(STMT(st), pos);
    return utf16_string(env, text, sqlite3_column_bytes16(STMT(st), pos));
}

JNIEXPORT jint JNICALL FN(sqlite3ParameterCount)(JNIEnv *env, jobject self, jlong st) {
    return sqlite3_bind_parameter_count(STMT(st));
}

JNIEXPORT jint JNICALL FN(sqlite3ParameterIndex)(JNIEnv *env, jobject self, jlong st, jstring name) {
    const char *text;
    int index;
    if (!name)
        return 0;
    text = (*env)->GetStringUTFChars(env, name, NULL);
    if (!text)
        return 0;
    index = sqlite3_bind_parameter_index(STMT(st), text);
    (*env)->ReleaseStringUTFChars(env, name, text);
    return index;
}

JNIEXPORT jstring JNICALL FN(sqlite3ParameterName)(JNIEnv *env, jobject self, jlong st, jint pos) {
    const char *name = sqlite3_bind_parameter_name(STMT(st), pos);
    return name ? (*env)->NewStringUTF(env, name) : NULL;
}

JNIEXPORT jstring JNICALL FN(sqlite3Errmsg)(JNIEnv *env, jobject self) {
    sqlite3 *db = get_db(env, self);
    if (db)
        return utf16_string(env, sqlite3_errmsg16(db), -1);
    return (*env)->NewStringUTF(env, open_error[0] ? open_error : "database is not open");
}

JNIEXPORT jstring JNICALL FN(sqlite3GetVersion)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, sqlite3_libversion());
}

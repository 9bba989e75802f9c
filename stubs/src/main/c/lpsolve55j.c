/*
 * Stand-in for the JNI glue of lp_solve's Java wrapper (the native library lpsolve55j that the
 * classes of com.datumbox:lpsolve load). No package registry serves that library, so this file
 * supplies the native methods of lpsolve.LpSolve that the game calls (Main, MuleLP,
 * ai/adam/PlayerLP) and hands each one on to Debian's lp_solve (liblpsolve55-dev).
 * Written from those calls, the Java classes' signatures and lp_solve's C API (lp_lib.h).
 *
 * The Java object keeps the lprec pointer in its private long field "lp"; makeLp builds the
 * object through the private constructor LpSolve(long). deleteLp sets the field back to 0, as
 * LpSolve.finalize only frees a model whose field is not 0. Calls that lp_solve reports as
 * failed throw lpsolve.LpSolveException where the Java method declares it.
 */
#include <stdint.h>
#include <jni.h>
#include <lp_lib.h>

static jclass lpSolveClass;
static jfieldID lpField;
static jmethodID lpSolveInit;
static jclass versionInfoClass;
static jmethodID versionInfoInit;
static jclass exceptionClass;

static lprec *getLp(JNIEnv *env, jobject obj)
{
	return (lprec *)(intptr_t)(*env)->GetLongField(env, obj, lpField);
}

static void fail(JNIEnv *env, const char *message)
{
	(*env)->ThrowNew(env, exceptionClass, message);
}

/* Called once from LpSolve's static initializer after the library is loaded. */
JNIEXPORT void JNICALL Java_lpsolve_LpSolve_init(JNIEnv *env, jclass cls)
{
	lpSolveClass = (*env)->NewGlobalRef(env, cls);
	lpField = (*env)->GetFieldID(env, cls, "lp", "J");
	lpSolveInit = (*env)->GetMethodID(env, cls, "<init>", "(J)V");
	versionInfoClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "lpsolve/VersionInfo"));
	versionInfoInit = (*env)->GetMethodID(env, versionInfoClass, "<init>", "(IIII)V");
	exceptionClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "lpsolve/LpSolveException"));
}

JNIEXPORT jobject JNICALL Java_lpsolve_LpSolve_makeLp(JNIEnv *env, jclass cls, jint rows, jint columns)
{
	lprec *lp = make_lp(rows, columns);
	if (lp == NULL) {
		fail(env, "make_lp failed");
		return NULL;
	}
	return (*env)->NewObject(env, lpSolveClass, lpSolveInit, (jlong)(intptr_t)lp);
}

JNIEXPORT jobject JNICALL Java_lpsolve_LpSolve_lpSolveVersion(JNIEnv *env, jclass cls)
{
	int major, minor, release, build;
	lp_solve_version(&major, &minor, &release, &build);
	return (*env)->NewObject(env, versionInfoClass, versionInfoInit, major, minor, release, build);
}

JNIEXPORT void JNICALL Java_lpsolve_LpSolve_deleteLp(JNIEnv *env, jobject obj)
{
	lprec *lp = getLp(env, obj);
	if (lp != NULL) {
		delete_lp(lp);
		(*env)->SetLongField(env, obj, lpField, 0);
	}
}

JNIEXPORT void JNICALL Java_lpsolve_LpSolve_addConstraintex(JNIEnv *env, jobject obj, jint count,
		jdoubleArray row, jintArray colno, jint constrType, jdouble rh)
{
	jdouble *r = (*env)->GetDoubleArrayElements(env, row, NULL);
	jint *c = (*env)->GetIntArrayElements(env, colno, NULL);
	MYBOOL ok = add_constraintex(getLp(env, obj), count, r, c, constrType, rh);
	(*env)->ReleaseIntArrayElements(env, colno, c, JNI_ABORT);
	(*env)->ReleaseDoubleArrayElements(env, row, r, JNI_ABORT);
	if (!ok)
		fail(env, "add_constraintex failed");
}

JNIEXPORT void JNICALL Java_lpsolve_LpSolve_setObjFnex(JNIEnv *env, jobject obj, jint count,
		jdoubleArray row, jintArray colno)
{
	jdouble *r = (*env)->GetDoubleArrayElements(env, row, NULL);
	jint *c = (*env)->GetIntArrayElements(env, colno, NULL);
	MYBOOL ok = set_obj_fnex(getLp(env, obj), count, r, c);
	(*env)->ReleaseIntArrayElements(env, colno, c, JNI_ABORT);
	(*env)->ReleaseDoubleArrayElements(env, row, r, JNI_ABORT);
	if (!ok)
		fail(env, "set_obj_fnex failed");
}

JNIEXPORT void JNICALL Java_lpsolve_LpSolve_setMaxim(JNIEnv *env, jobject obj)
{
	set_maxim(getLp(env, obj));
}

JNIEXPORT jboolean JNICALL Java_lpsolve_LpSolve_setAddRowmode(JNIEnv *env, jobject obj, jboolean turnOn)
{
	return set_add_rowmode(getLp(env, obj), turnOn) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_lpsolve_LpSolve_setInt(JNIEnv *env, jobject obj, jint column, jboolean mustBeInt)
{
	if (!set_int(getLp(env, obj), column, mustBeInt))
		fail(env, "set_int failed");
}

JNIEXPORT void JNICALL Java_lpsolve_LpSolve_setColName(JNIEnv *env, jobject obj, jint column, jstring name)
{
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	MYBOOL ok = set_col_name(getLp(env, obj), column, (char *)n);
	(*env)->ReleaseStringUTFChars(env, name, n);
	if (!ok)
		fail(env, "set_col_name failed");
}

JNIEXPORT void JNICALL Java_lpsolve_LpSolve_setVerbose(JNIEnv *env, jobject obj, jint verbose)
{
	set_verbose(getLp(env, obj), verbose);
}

JNIEXPORT void JNICALL Java_lpsolve_LpSolve_setPresolve(JNIEnv *env, jobject obj, jint mode, jint maxLoops)
{
	set_presolve(getLp(env, obj), mode, maxLoops);
}

JNIEXPORT jint JNICALL Java_lpsolve_LpSolve_getPresolve(JNIEnv *env, jobject obj)
{
	return get_presolve(getLp(env, obj));
}

JNIEXPORT void JNICALL Java_lpsolve_LpSolve_setTimeout(JNIEnv *env, jobject obj, jlong seconds)
{
	set_timeout(getLp(env, obj), (long)seconds);
}

/* Returns lp_solve's status code (0 OPTIMAL, 1 SUBOPTIMAL, 2 INFEASIBLE ...); callers read it. */
JNIEXPORT jint JNICALL Java_lpsolve_LpSolve_solve(JNIEnv *env, jobject obj)
{
	return solve(getLp(env, obj));
}

JNIEXPORT void JNICALL Java_lpsolve_LpSolve_setObjBound(JNIEnv *env, jobject obj, jdouble bound)
{
	set_obj_bound(getLp(env, obj), bound);
}

JNIEXPORT jdouble JNICALL Java_lpsolve_LpSolve_timeElapsed(JNIEnv *env, jobject obj)
{
	return time_elapsed(getLp(env, obj));
}

JNIEXPORT jstring JNICALL Java_lpsolve_LpSolve_getStatustext(JNIEnv *env, jobject obj, jint status)
{
	return (*env)->NewStringUTF(env, get_statustext(getLp(env, obj), status));
}

JNIEXPORT jdouble JNICALL Java_lpsolve_LpSolve_getObjective(JNIEnv *env, jobject obj)
{
	return get_objective(getLp(env, obj));
}

/* Copies the Ncolumns values of the last solution into var[0..]. */
JNIEXPORT void JNICALL Java_lpsolve_LpSolve_getVariables(JNIEnv *env, jobject obj, jdoubleArray var)
{
	lprec *lp = getLp(env, obj);
	REAL *values;
	if (!get_ptr_variables(lp, &values)) {
		fail(env, "get_variables failed");
		return;
	}
	(*env)->SetDoubleArrayRegion(env, var, 0, get_Ncolumns(lp), values);
}

JNIEXPORT jint JNICALL Java_lpsolve_LpSolve_getOrigIndex(JNIEnv *env, jobject obj, jint index)
{
	return get_orig_index(getLp(env, obj), index);
}

JNIEXPORT jint JNICALL Java_lpsolve_LpSolve_getNrows(JNIEnv *env, jobject obj)
{
	return get_Nrows(getLp(env, obj));
}

JNIEXPORT jint JNICALL Java_lpsolve_LpSolve_getNcolumns(JNIEnv *env, jobject obj)
{
	return get_Ncolumns(getLp(env, obj));
}

JNIEXPORT jint JNICALL Java_lpsolve_LpSolve_getNorigColumns(JNIEnv *env, jobject obj)
{
	return get_Norig_columns(getLp(env, obj));
}

JNIEXPORT jshort JNICALL Java_lpsolve_LpSolve_getConstrType(JNIEnv *env, jobject obj, jint row)
{
	int type = get_constr_type(getLp(env, obj), row);
	if (type < 0)
		fail(env, "get_constr_type failed");
	return (jshort)type;
}

JNIEXPORT jdouble JNICALL Java_lpsolve_LpSolve_getRh(JNIEnv *env, jobject obj, jint row)
{
	return get_rh(getLp(env, obj), row);
}

/* primsolution[i] is the value of column nzindex[i], i < count; row 0 is the objective. */
JNIEXPORT jdouble JNICALL Java_lpsolve_LpSolve_getConstrValue(JNIEnv *env, jobject obj, jint row, jint count,
		jdoubleArray primsolution, jintArray nzindex)
{
	jdouble *p = (*env)->GetDoubleArrayElements(env, primsolution, NULL);
	jint *n = (*env)->GetIntArrayElements(env, nzindex, NULL);
	REAL value = get_constr_value(getLp(env, obj), row, count, p, n);
	(*env)->ReleaseIntArrayElements(env, nzindex, n, JNI_ABORT);
	(*env)->ReleaseDoubleArrayElements(env, primsolution, p, JNI_ABORT);
	return value;
}

JNIEXPORT void JNICALL Java_lpsolve_LpSolve_printLp(JNIEnv *env, jobject obj)
{
	print_lp(getLp(env, obj));
}

JNIEXPORT void JNICALL Java_lpsolve_LpSolve_printObjective(JNIEnv *env, jobject obj)
{
	print_objective(getLp(env, obj));
}

JNIEXPORT void JNICALL Java_lpsolve_LpSolve_printSolution(JNIEnv *env, jobject obj, jint columns)
{
	print_solution(getLp(env, obj), columns);
}

/*
 * Holds the app's boolean settings in static fields, backed by one private SharedPreferences file.
 * CargarParametros copies every stored value into the fields, and the is... getters read only
 * those fields, never storage. Until it runs, each getter returns Java's false, even the
 * location-message setting whose stored default is true. Each setParam... setter first updates its
 * field and then writes the same value through a shared helper that commits synchronously, so the
 * cache and storage stay in step.
 */
package com.welnorex.unplugalarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class Parametros {
    /**
     * Name of the SharedPreferences file that every read and write in this class uses.
     */
    private static final String PARAM_TITULO = "param_generales";

    private static final String TAG = "Parametros";

    private static final boolean PARAM_BLOQUEAR_PANTALLA_DEFVALUE = false;
    private static final String PARAM_BLOQUEAR_PANTALLA = "param_bloquear_pantalla";
    /**
     * Each setting follows the same pattern: a preference key, a default used when the key is
     * absent, and a static cached value.
     */
    private static boolean mParamBloquearPantalla;

    private static final boolean PARAM_ALARMA_MOVIMIENTO_DEFVALUE = false;
    private static final String PARAM_ALARMA_MOVIMIENTO = "param_alarma_movimiento";
    private static boolean mParamAlarmaMovimiento;


    private static final boolean PARAM_BATERIA_CARGA_COMPLETA_DEFVALUE = false;
    private static final String PARAM_CARGA_BATERIA_COMPLETA = "param_bateria_carga_completa";
    private static boolean mParamAvisoBateriaCargaCompleta;
    private static final String PARAM_APERTURA_AUTOMATICA = "param_apertura_automatica";
    private static final boolean PARAM_APERTURA_AUTOMATICA_DEFVALUE = false;
    private static boolean mParamAperturaAutomatica;

    private static final String PARAM_FOTO_CAMARA_FRONTAL = "param_foto_camara_frontal";
    private static final boolean PARAM_FOTO_CAMARA_FRONTAL_DEFVALUE = false;
    private static boolean mParamFotoCamaraFrontal;


    private static final String PARAM_ELIMINAR_ANUNCIOS = "param_eliminar_anuncios";
    /**
     * Unlike the other settings, this one has no default constant; CargarParametros reads it with
     * false as the default.
     */
    private static boolean mAdFree;

    private static final String PARAM_MENSAJE_UBICACION_DESACTIVADA = "param_mensaje_ubicacion_desactivada";
    /**
     * This is the only setting whose stored default is true, so when the key is absent the message
     * stays enabled after loading.
     */
    private static final boolean PARAM_MENSAJE_UBICACION_DESACTIVADA_DEFVALUE = true;
    private static boolean mParamMensajeUbicacionDesactivada;

    /**
     * All state is static, so instances hold nothing and every caller shares the same values.
     */
    public Parametros()
    {
    }
    //--------------------------------------------------------------------------------
    public static void CargarParametros(Context context)
    {
        // If loading throws, the error is only logged, and fields assigned before the failure keep
        // their new values while the rest keep their old ones.
        try
        {
            SharedPreferences prefs = context.getSharedPreferences(PARAM_TITULO, Context.MODE_PRIVATE);
            mParamBloquearPantalla = prefs.getBoolean(PARAM_BLOQUEAR_PANTALLA, PARAM_BLOQUEAR_PANTALLA_DEFVALUE);
            mParamAlarmaMovimiento = prefs.getBoolean(PARAM_ALARMA_MOVIMIENTO, PARAM_ALARMA_MOVIMIENTO_DEFVALUE);
            mParamAvisoBateriaCargaCompleta = prefs.getBoolean(PARAM_CARGA_BATERIA_COMPLETA, PARAM_BATERIA_CARGA_COMPLETA_DEFVALUE);
            mParamAperturaAutomatica = prefs.getBoolean(PARAM_APERTURA_AUTOMATICA, PARAM_APERTURA_AUTOMATICA_DEFVALUE);
            mParamFotoCamaraFrontal = prefs.getBoolean(PARAM_FOTO_CAMARA_FRONTAL, PARAM_FOTO_CAMARA_FRONTAL_DEFVALUE);
            mAdFree = prefs.getBoolean(PARAM_ELIMINAR_ANUNCIOS, false);
            mParamMensajeUbicacionDesactivada = prefs.getBoolean(PARAM_MENSAJE_UBICACION_DESACTIVADA, PARAM_MENSAJE_UBICACION_DESACTIVADA_DEFVALUE);

        }catch (Exception e)
        {
            Log.e(TAG, "CargarParametros: "+e.getMessage());
        }
    }
    //-------------------------------------------------------------------------------
    private static void setParamBoolean(Context context, String parametro, boolean valor)
    {
        // Writes to the same file that CargarParametros reads, so a later reload returns this
        // value.
        SharedPreferences prefs = context.getSharedPreferences(PARAM_TITULO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(parametro, valor);
        // commit writes synchronously on the calling thread, and its success result is not
        // checked.
        editor.commit();
    }
    //-------------------------------------------------------------------------------
    private static void setParamInt(Context context, String parametro, int valor)
    {
        // Stores an int under the given key in the same file; no static field caches it.
        SharedPreferences prefs = context.getSharedPreferences(PARAM_TITULO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(parametro, valor);
        editor.commit();
    }
    //-------------------------------------------------------------------------------
    private static void setParamLong(Context context, String parametro, long valor)
    {
        // Stores a long under the given key in the same file; like setParamInt, it caches nothing.
        SharedPreferences prefs = context.getSharedPreferences(PARAM_TITULO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(parametro, valor);
        editor.commit();
    }
    //-------------------------------------------------------------------------------
    //SET AND GET DE PARAMETROS.
    public static boolean isBloquearPantalla()
    {
        // Returns the cached value, which is only as current as the last CargarParametros call or
        // setter call in this process.
        return(mParamBloquearPantalla);
    }
    //-------------------------------------------------------------------------------
    public static void setParamBloquearPantalla(Context context, boolean valor)
    {
        // The cache is updated before the write, so the getter sees the new value even if the
        // write later fails.
        Parametros.mParamBloquearPantalla = valor;
        setParamBoolean(context, PARAM_BLOQUEAR_PANTALLA,  valor);
    }
    //-------------------------------------------------------------------------------
    public static boolean isActivarSensoresMovimiento()
    {
        return(mParamAlarmaMovimiento);
    }
    //-------------------------------------------------------------------------------
    public static void setParamSensorMovimiento(Context context, boolean valor)
    {
        Parametros.mParamAlarmaMovimiento = valor;
        setParamBoolean(context, PARAM_ALARMA_MOVIMIENTO,  valor);
    }
    //-------------------------------------------------------------------------------
    public static boolean isAvisarBateriaCargaCompleta()
    {
        return(mParamAvisoBateriaCargaCompleta);
    }
    //-------------------------------------------------------------------------------
    public static void setParamAvisarBateriaCargaCompleta(Context context, boolean valor)
    {
        Parametros.mParamAvisoBateriaCargaCompleta = valor;
        setParamBoolean(context, PARAM_CARGA_BATERIA_COMPLETA,  valor);
    }
    //-------------------------------------------------------------------------------
    public static boolean isAperturaAutomatica()
    {
        return(mParamAperturaAutomatica);
    }
    //-------------------------------------------------------------------------------
    public static void setParamAperturaAutomatica(Context context, boolean valor)
    {
        Parametros.mParamAperturaAutomatica = valor;
        setParamBoolean(context, PARAM_APERTURA_AUTOMATICA,  valor);
    }
    //-------------------------------------------------------------------------------
    public static boolean isFotoCamaraFrontal()
    {
        return(mParamFotoCamaraFrontal);
    }
    //-------------------------------------------------------------------------------
    public static void setParamFotoCamaraFrontal(Context context, boolean valor)
    {
        Parametros.mParamFotoCamaraFrontal = valor;
        setParamBoolean(context, PARAM_FOTO_CAMARA_FRONTAL,  valor);
    }
    //-------------------------------------------------------------------------------
    public static boolean isEliminarAnuncios()
    {
        // The cached value is held in the field mAdFree, not in an mParam... field like the other
        // settings.
        return(mAdFree);
    }
    //-------------------------------------------------------------------------------
    public static void setParamEliminarAnuncios(Context context, boolean valor)
    {
        Parametros.mAdFree = valor;
        setParamBoolean(context, PARAM_ELIMINAR_ANUNCIOS, valor);
    }
    //-------------------------------------------------------------------------------
    public static boolean isMensajeUbicacionDesactivada()
    {
        return(mParamMensajeUbicacionDesactivada);
    }
    //-------------------------------------------------------------------------------
    public static void setParamUbicacionDesactivada(Context context, boolean valor)
    {
        // Writes the field that isMensajeUbicacionDesactivada reads, under the key whose stored
        // default is true.
        Parametros.mParamMensajeUbicacionDesactivada = valor;
        setParamBoolean(context, PARAM_MENSAJE_UBICACION_DESACTIVADA, valor);
    }
}

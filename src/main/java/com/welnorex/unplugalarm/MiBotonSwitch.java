package com.welnorex.unplugalarm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * estado starts at 0 (OFF), but no image is set until setON or setOFF is called.
 */
public class MiBotonSwitch extends ImageView {
    private int estado; // estado del botón (0 = OFF, 1 = ON)

    public MiBotonSwitch(Context context) {
        super(context);
    }

    public MiBotonSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MiBotonSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Método para cambiar el estado del botón a ON
    public void setON() {
        estado = 1; // ON
        setImageResource(R.drawable.switch_on);
    }

    // Método para cambiar el estado del botón a OFF
    public void setOFF() {
        estado = 0; // OFF
        setImageResource(R.drawable.switch_off);
    }

    // Método para el evento clic
    public void onClick() {
        // Any value other than 0 is treated as ON.
        if (estado == 0) { // si está OFF, cambiamos a ON
            setON();
        } else { // si está ON, cambiamos a OFF
            setOFF();
        }
    }

    // Método para obtener el estado del botón
    public int getEstado() {
        return estado;
    }
}

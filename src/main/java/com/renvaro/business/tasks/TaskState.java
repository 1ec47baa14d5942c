package com.renvaro.business.tasks;

/**
 * What a task holds while it is open on the task screen: the loaded form and its values.
 */
public abstract class TaskState {

    /**
     * Copies the values entered into the task; Task.save then keeps them on the device.
     */
    public abstract void saveState();

    /**
     * Lets go of what the state holds once the screen is done with it.
     */
    public abstract void recycle();
}

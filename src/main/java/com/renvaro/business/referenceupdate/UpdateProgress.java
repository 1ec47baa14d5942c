package com.renvaro.business.referenceupdate;

/**
 * Items done so far out of the items to download; a null current means the update has started
 * but has nothing counted yet.
 */
public class UpdateProgress
{
    private final Integer current;
    /**
     * The number of changed items; current then runs from 1 up to it.
     */
    private final Integer total;

    public UpdateProgress(Integer current, Integer total)
    {
        this.current = current;
        this.total = total;
    }

    public Integer getCurrent()
    {
        return current;
    }

    public Integer getTotal()
    {
        return total;
    }
}

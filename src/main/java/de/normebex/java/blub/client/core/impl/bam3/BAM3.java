/*
 * Forwards every ICore call to one inner core picked in setProperties(): the mobile mode when
 * "is_mobile" is absent or reads as true ignoring case, the stationary mode otherwise.
 * setProperties() must come first, because the other methods call through a module that is null
 * until then.
 */
package de.normebex.java.blub.client.core.impl.bam3;

import de.normebex.java.blub.client.model.ICore;
import de.normebex.java.blub.client.model.impl.DataInputStream;

import java.io.OutputStream;
import java.util.Properties;

public class BAM3 implements ICore
{
    /* set in setProperties(), depending on "is_mobile" */
    ICore module = null;

    @Override
    public void run()
    {
        module.run();
    }

    @Override
    public void addInputStream(DataInputStream is)
    {
        module.addInputStream(is);
    }

    @Override
    public void addOutputStream(OutputStream os)
    {
        module.addOutputStream(os);
    }

    @Override
    public void setProperties(Properties prop)
    {
        boolean is_mobile = new Boolean(prop.getProperty("is_mobile", "true")).booleanValue();
        if (is_mobile) {
            module = new BAM3_Mobile_Mode();
        }
        else {
            module = new BAM3_Stationary_Mode();
        }
        // Each call builds a new, empty module, so streams added before a second call stay on the
        // old one.
        module.setProperties(prop);
    }

    @Override
    public Properties getProperties()
    {
        return module.getProperties();
    }
}

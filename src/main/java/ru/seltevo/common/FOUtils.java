package ru.seltevo.common;

import java.io.File;
import java.io.OutputStream;

import javax.xml.transform.sax.SAXResult;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;

/**
 * Вывод XSL-FO документов (PDF и др.) через Apache FOP.
 */
public class FOUtils
{
    private static volatile FopFactory fopFactory;

    private static FopFactory getFopFactory()
    {
        if( fopFactory == null )
        {
            synchronized( FOUtils.class )
            {
                if( fopFactory == null )
                {
                    // One factory is shared by all calls. Its base URI is the working directory,
                    // so relative resource references in documents resolve from there.
                    fopFactory = FopFactory.newInstance( new File( "." ).toURI() );
                }
            }
        }
        return fopFactory;
    }

    /**
     * Результат преобразования: FO-документ, отрисованный в {@code out} в формате {@code mimeType}
     * (например, application/pdf).
     */
    public static SAXResult renderSAXResult( OutputStream out, String mimeType )
        throws FOPException
    {
        Fop fop = getFopFactory().newFop( mimeType, out );
        // FOP's default handler takes in the FO events and renders into out, which is not closed
        // here.
        return new SAXResult( fop.getDefaultHandler() );
    }
}

/*
 * Voice account type: the id and title from IdTitle plus three flags that tell which account data
 * the type needs, each exported as an XML attribute. Every flag starts false, so a type built
 * without setting them needs none of the three. The setters return nothing and cannot be chained.
 */
package ru.seltevo.bgbilling.modules.voice.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.IdTitle;

/**
 * Тип аккаунта телефонии: какие данные нужны аккаунту (номер, число линий, логин и пароль).
 */
public class VoiceAccountType
    extends IdTitle
{
    private static final long serialVersionUID = 1L;

    private boolean needPhone;
    private boolean needLines;
    private boolean needLogin;

    @XmlAttribute
    public boolean isNeedPhone()
    {
        return needPhone;
    }

    public void setNeedPhone( boolean needPhone )
    {
        this.needPhone = needPhone;
    }

    @XmlAttribute
    public boolean isNeedLines()
    {
        return needLines;
    }

    public void setNeedLines( boolean needLines )
    {
        this.needLines = needLines;
    }

    @XmlAttribute
    public boolean isNeedLogin()
    {
        return needLogin;
    }

    public void setNeedLogin( boolean needLogin )
    {
        this.needLogin = needLogin;
    }
}

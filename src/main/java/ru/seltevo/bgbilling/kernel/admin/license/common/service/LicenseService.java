/*
 * Declares the license web service. It lists stored licenses as DTOs, fetches or loads one by id,
 * deletes or activates it, lists the current license's items, and returns an about text. Every
 * method can throw BGException.
 */
package ru.seltevo.bgbilling.kernel.admin.license.common.service;

import java.util.List;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.LicenseData;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.LicenseDataDTO;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.LicenseItemData;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

@WebService
public interface LicenseService
{
    public void init() throws BGException;

    public List<LicenseDataDTO> licenseDataList() throws BGException;

    public LicenseData licenseDataGet( @WebParam(name = "licenseId") int licenseId ) throws BGException;

    public LicenseData licenseDataLoad( @WebParam(name = "licenseId") int licenseId ) throws BGException;

    public void licenseDataDelete( @WebParam(name = "licenseId") int licenseId ) throws BGException;

    public void licenseDataActivate( @WebParam(name = "licenseId") int licenseId ) throws BGException;

    public List<LicenseItemData> currentLicenseList() throws BGException;

    public String aboutGet() throws BGException;
}

/*
 * Holds one module's payment setup: the module, its payment methods, free-form autopayment data
 * and a payment mode. Each setter returns the same instance, so a caller can build the object in
 * one chained expression such as new
 * ModulePaymentMethods().setBgModule(m).setPaymentMethods(list).
 */
package ru.seltevo.bgbilling.kernel.contract.basic.server.bean;

import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.contract.function.server.bean.PaymentMethod;
import ru.seltevo.bgbilling.kernel.contract.function.server.bean.PaymentMode;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;

public class ModulePaymentMethods {

    private BGModule bgModule = null;

    private List<PaymentMethod> paymentMethods = null;

    private Map<String, Object> autopaymentData = null;

    /**
     * Defaults to REDIRECT, so a bean built without setPaymentMode still reports a mode; the other
     * three fields stay null until set.
     */
    private PaymentMode paymentMode = PaymentMode.REDIRECT;

    public ModulePaymentMethods() {
    }

    public Map<String, Object> getAutopaymentData() {
        return autopaymentData;
    }

    public BGModule getBgModule() {
        return bgModule;
    }

    public List<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public PaymentMode getPaymentMode() {
        return paymentMode;
    }

    /**
     * The map is stored by reference, so later changes the caller makes to it show up through the
     * getter.
     */
    public ModulePaymentMethods setAutopaymentData(Map<String, Object> autopaymentData) {
        this.autopaymentData = autopaymentData;
        return this;
    }

    public ModulePaymentMethods setBgModule(BGModule bgModule) {
        this.bgModule = bgModule;
        return this;
    }

    public ModulePaymentMethods setPaymentMethods(List<PaymentMethod> paymentMethods) {
        this.paymentMethods = paymentMethods;
        return this;
    }

    public ModulePaymentMethods setPaymentMode(PaymentMode paymentMode) {
        this.paymentMode = paymentMode;
        return this;
    }
}

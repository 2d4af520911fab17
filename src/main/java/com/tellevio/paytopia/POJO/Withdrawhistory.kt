/*
 * Holds one withdrawal record as a payment method, a date and a status, each nullable and mutable.
 */
package com.tellevio.paytopia.POJO

class Withdrawhistory(_paymentmethod:String? = null, _date:String? = null,_status:String? = null)
{
    var paymentmethod:String? = _paymentmethod;
    var date:String? = _date;
    var status:String? = _status;
}

package com.tellevio.paytopia.POJO

/**
 * All fields default to null, so an empty instance can be built.
 */
class Withdrawhistory(_paymentmethod:String? = null, _amount:String? = null,_status:String? = null)
{
    var paymentmethod:String? = _paymentmethod;
    var amount:String? = _amount;
    var status:String? = _status;
}

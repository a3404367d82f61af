package io.symeza.workflows.api.flows.settlement

import io.symeza.workflows.api.SettlementRequest
import net.corda.core.flows.FlowLogic
import net.corda.core.transactions.SignedTransaction

class CreateSettlementRequest(val request: SettlementRequest) : FlowLogic<SignedTransaction>() {

    override fun call(): SignedTransaction {
        throw NotImplementedError()
    }
}

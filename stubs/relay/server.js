// Stand-in for the relay server at https://relay.example, which cannot be had here: a socket.io 2
// server on 127.0.0.1 that prints each "idsocket" payload ("id|text") and passes it on to the other
// connected clients, as the relay passes it on to the computer. Start: node server.js [port]
const port = Number(process.argv[2] || 3000);
const server = require('http').createServer();
const io = require('socket.io')(server);
io.on('connection', (socket) => {
  socket.on('idsocket', (payload) => {
    const bar = payload.indexOf('|');
    console.log('id: ' + payload.slice(0, bar) + ' text: ' + payload.slice(bar + 1));
    socket.broadcast.emit('idsocket', payload);
  });
});
server.listen(port, '127.0.0.1', () => console.log('relay listening on 127.0.0.1:' + port));
